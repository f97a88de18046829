/*
 * Holds a user's free-text profile details; User displays bio and url, and copies share one
 * instance.
 */
package com.on.model;

import java.io.Serializable;

public class UserInfo implements Serializable {
    public String orientation;
    public String religion;
    public String body_type;
    public String height;
    public String race;
    public String marital_status;
    public String profession;
    public String url;
    public String bio;
}
