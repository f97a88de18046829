/*
 * Location record with an id, a display name, a country and a region.
 */
package com.on.model;

import java.io.Serializable;

public class Geo implements Serializable {
  public int id;
  public String display;
  public String country;
  public String region;
}
