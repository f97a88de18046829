/*
 * Unwraps a topic wrapper: media wins over status, and null is returned if both are unset.
 */
package com.on.model;

import com.on.model.interfaces.Topic;

public class TopicTypeProxy {
    public String type;
    public Media media;
    public StatusUpdate status;

    public Topic getTopic() {
        if(media != null) { return media; }
        if(status != null) { return status; }
        return null;
    }
}
