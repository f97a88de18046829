/*
 * Mention of a user, tied to a media comment and its matched text.
 */
package com.on.model;

import java.io.Serializable;

public class Mention implements Serializable {
  public int id;
  public int ctime;
  public User user;
  public int media_comment_id;
  public String match;
}
