/*
 * Contract for items that expose text together with its tag replacements and mentions.
 */
package com.on.model;

import java.util.List;

public interface LinkableText {
  public String getText();
  public List<TagReplacement> getTags();
  public List<Mention> getMentions();
}
