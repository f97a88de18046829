/*
 * Feed activity entry with its user, media and collapse counters.
 */
package com.on.model;

import java.io.Serializable;

public class GenericActivity implements Serializable {
  public String type;
  public String text;
  public String status;
  public String url;
  public int ctime;
  
  public int _collapsedCount = 0;
  public int _collapsedGroup = 0;
  
  public User user;
  
  public Media media;

  public boolean isUnread() {
    // Compared ignoring case, so "unread" counts; a null status counts as read.
    return status != null && status.equalsIgnoreCase("UNREAD");
  }
}
