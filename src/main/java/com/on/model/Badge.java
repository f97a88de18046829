/*
 * Badge display data: an icon URL, text and text color.
 */
package com.on.model;

import java.io.Serializable;

public class Badge implements Serializable {
  public String icon_url;
  public String text;
  public String text_color;

}
