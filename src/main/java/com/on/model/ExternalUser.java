/*
 * Contact from an outside site who can be invited, with a comparator that orders by name.
 */
package com.on.model;

import com.on.android.Configuration;

import java.io.Serializable;
import java.util.Comparator;

public class ExternalUser implements Serializable {
  public String name;
  public String site;
  public String id;
  public String site_id;
  public String pic;
  public Configuration.YesNo invited;

  /**
   * Starts true on construction, but as a transient field it is left false after Java
   * deserialization.
   */
  public transient boolean inviting = true;

  public static class NameComparator implements Comparator<ExternalUser> {
    @Override
    public int compare(ExternalUser lhs, ExternalUser rhs) {
      // Orders by name ignoring case, so "bob" sorts before "Carl".
      return lhs.name.compareToIgnoreCase(rhs.name);
    }
  }
}
