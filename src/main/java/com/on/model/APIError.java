/*
 * Error body from the API: a message and its type.
 */
package com.on.model;

public class APIError {
  public String message;
  public String type;
}
