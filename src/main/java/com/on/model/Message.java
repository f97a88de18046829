/*
 * Chat message with its direction, time, optional media, viewed state and an error marker kept in
 * type.
 */
package com.on.model;

import com.on.android.Configuration;

import java.io.Serializable;

public class Message implements Serializable {
  public enum Direction {FROM, TO};
  
  public int msg_id;
  public int ctime;
  public Direction direction;
  public Media media;
  public String type;
  public boolean isFakeTimestamp = false;
  public Configuration.YesNo viewed = Configuration.YesNo.N;
  public String body;
  
  public Message() {
    
  }
  
  /**
   * Outgoing local message stamped from the device clock in seconds; 1234567 ms becomes 1234.
   */
  public Message(String text) {
    direction = Direction.TO;
    viewed = Configuration.YesNo.N;
    body = text;
    
    // Local time in seconds
    ctime = (int) (System.currentTimeMillis() / 1000);
  }

  public boolean isMedia() {
    // True only when the whole body is a token such as "[MEDIA:42]"; extra text or a null body
    // gives false.
    return body == null ? false : body.matches("\\[MEDIA:[0-9]+\\]");
  }
  
  public boolean isUnread() {
    // Only incoming messages count as unread.
    return (viewed == Configuration.YesNo.N && direction == Direction.FROM);
  }
  
  public void setError() {
    type = "ERROR";
  }
  
  public boolean isError() {
    return "ERROR".equals(type);
  }
}
