/*
 * Service for sending invites, identified by a key, with a display name and an icon.
 */
package com.on.model;

import java.io.Serializable;

public class InviteProvider implements Serializable {
  public String display;
  public String key;
  public String icon;

  public InviteProvider(String key, String display, String icon) {
    this.key = key;
    this.display = display;
    this.icon = icon;
  }
}
