package com.on.model;

import java.util.ArrayList;

public class LocalContact {
  public String name;
  /**
   * Transient, so Java serialization and Gson's default settings leave it out.
   */
  public transient String id;

  // ArrayLists are used for the contact lists
  public ArrayList<String> email = new ArrayList<String>();
  public ArrayList<String> phone = new ArrayList<String>();

}
