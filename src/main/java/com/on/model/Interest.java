/*
 * Interest tag that can also be built from a JSON object.
 */
package com.on.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class Interest implements Serializable {
  public int id;
  public String interest;
  public int search_match_cnt;
  
  public Interest() {
    
  }
  
  /**
   * Reads only id and interest and throws JSONException if either is missing; search_match_cnt
   * stays 0.
   */
  public Interest(JSONObject obj) throws JSONException {
    this.id = obj.getInt("id");
    this.interest = obj.getString("interest");
  }
}
