/*
 * Username and password pair for chat, set directly or through the constructor.
 */
package com.on.model;

public class ChatCredentials {
  public String username;
  public String password;

  public ChatCredentials() {
  }
  public ChatCredentials(String username, String password) {
    this.username = username;
    this.password = password;
  }
}
