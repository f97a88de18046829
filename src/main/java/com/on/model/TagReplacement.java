/*
 * Pairs the matched text fragment with the Tag it stands for.
 */
package com.on.model;

import java.io.Serializable;

public class TagReplacement implements Serializable {
    public String match;
    public Tag tag;
}
