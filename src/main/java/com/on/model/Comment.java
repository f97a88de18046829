/*
 * Comment on media from the API, exposing its text, tags and mentions through LinkableText.
 */
package com.on.model;

import java.io.Serializable;
import java.util.List;

public class Comment implements Serializable, LinkableText {
  public int id;
  public int ctime;
  public String caption;
  public String comment;
  
  public User user;
  public Media media;
  
  public List<TagReplacement> tags;
  public List<Mention> mentions;
  
  @Override public String getText() {
    // Prefers a non-empty caption, then a non-empty comment, else null; a caption of "" with a
    // comment of "hi" gives "hi".
    return caption != null && caption.length() > 0 ? caption : comment != null && comment.length() > 0 ?
        comment : null;
  }
  @Override public List<TagReplacement> getTags() {
    return tags;
  }
  @Override public List<Mention> getMentions() {
    return mentions;
  }
}
