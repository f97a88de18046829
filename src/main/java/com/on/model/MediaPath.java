/*
 * One sized image variant of a media item: a size type, width, height and a path or URL suffix. A
 * Gson deserializer reads the compact JSON keys t, w, h and p, starting from per-size defaults so
 * an omitted field still gets a value. Media uses these entries to build URLs and to pick sizes.
 */
package com.on.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.HashMap;

public class MediaPath implements Serializable {
  public enum MediaPathSize {
    THUMB,
    THUMB_2,
    SMALL,
    MEDIUM,
    LARGE,
    FULL;
    
    /**
     * Maps the one- or two-letter API code to a size, ignoring case; "m" gives MEDIUM, and an
     * unknown code or null gives null.
     */
    public static MediaPathSize getSize(String size) {
      if("T".equalsIgnoreCase(size)) {
        return THUMB;
      } else if("T2".equalsIgnoreCase(size)) {
        return THUMB_2;
      } else if("S".equalsIgnoreCase(size)) {
        return SMALL;
      } else if("M".equalsIgnoreCase(size)) {
        return MEDIUM;
      } else if("L".equalsIgnoreCase(size)) {
        return LARGE;
      } else if("F".equalsIgnoreCase(size)) {
        return FULL;
      } else {
        return null;
      }
    }
  }
  
  private static class DefaultParams {
    public int width;
    public int height;
    public String path;
    
    public DefaultParams(int width, int height, String path) {
      this.width = width;
      this.height = height;
      this.path = path;
    }
  }
  
  /**
   * Default width, height and file suffix for each size, used when the JSON leaves a field out.
   */
  public final static HashMap<MediaPathSize, DefaultParams> defaultParams =
      new HashMap<MediaPathSize, DefaultParams>();
  static {
    defaultParams.put(MediaPathSize.THUMB,    new DefaultParams(100,   100, "_T.jpg" ));
    defaultParams.put(MediaPathSize.THUMB_2,  new DefaultParams(200,   200, "_T2.jpg"));
    defaultParams.put(MediaPathSize.SMALL,    new DefaultParams(160,     0, "_S.jpg" ));
    defaultParams.put(MediaPathSize.MEDIUM,   new DefaultParams(320,     0, "_M.jpg" ));
    defaultParams.put(MediaPathSize.LARGE,    new DefaultParams(640,     0, "_L.jpg" ));
    defaultParams.put(MediaPathSize.FULL,     new DefaultParams(  0,     0, ".jpg"   ));
  }
  
  public MediaPathSize type; // T, T2, S, M, L, F
  public int width;
  public int height;
  public String path;
  
  /**
   * The deserializer builds on this no-argument constructor and fills the fields one by one.
   */
  public MediaPath() {
  }
  public MediaPath(MediaPathSize type, int width, int height, String path) {
    this.type = type;
    this.width = width;
    this.height = height;
    this.path = path;
  }
  
  
  public static class MediaPathDeserializer implements JsonDeserializer<MediaPath> {
    @Override
    public MediaPath deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
        throws JsonParseException {
      JsonObject jsonObj = json.getAsJsonObject();
      MediaPath mediaPath = new MediaPath();
      
      // Get the type
      mediaPath.type = MediaPath.MediaPathSize.getSize(jsonObj.get("t").getAsString());
      // An unrecognised type code makes the whole entry null rather than a path with no type.
      if(mediaPath.type != null) {
        
        // Set the defaults
        DefaultParams defaults = MediaPath.defaultParams.get(mediaPath.type);
        // Defaults go in first, then any present w, h or p overrides them; {"t":"M","w":300} gives
        // MEDIUM, width 300, height 0, path "_M.jpg".
        mediaPath.width = defaults.width;
        mediaPath.height = defaults.height;
        mediaPath.path = defaults.path;
        
        // Get the params
        JsonPrimitive width = jsonObj.getAsJsonPrimitive("w");
        JsonPrimitive height = jsonObj.getAsJsonPrimitive("h");
        JsonPrimitive path = jsonObj.getAsJsonPrimitive("p");
        
        if(width != null) {
          mediaPath.width = width.getAsInt();
        }
        if(height != null) {
          mediaPath.height = height.getAsInt();
        }
        if(path != null) {
          mediaPath.path = path.getAsString();
        }
      } else {
        mediaPath = null;
      }
      
      return mediaPath;
    }
  }
}
