/*
 * Media item from the API that holds sized image paths and turns them into URLs. Lookups by size
 * first add default thumbnail entries once, then search the list. URL building prefixes path_base
 * unless the path is already absolute. The width-based lookup picks the closest non-thumbnail
 * entry, which showFullscreen uses with the screen width to open a zoom fragment.
 */
package com.on.model;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.fragments.ImageZoomFragment;
import com.on.model.MediaPath.MediaPathSize;
import com.on.model.interfaces.Topic;
import com.on.view.MediaDetailRow;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Media extends Topic implements Serializable {
  /**
   * Set by setupPaths so the thumbnail defaults are added at most once per object.
   */
  private boolean pathsSetupComplete = false;

  public List<MediaPath> paths = new ArrayList<MediaPath>();
  
  public String path_base;
  public boolean media_liked;
  public Geo geo;
  public int consec;

  private void setupPaths() {
    if(!pathsSetupComplete) {
      // The flag is set before getSize is called, because getSize calls setupPaths again; setting
      // it afterwards would recurse without end.
      pathsSetupComplete = true;
      // Only lists that already hold entries get the synthetic thumbnails; an empty or null list
      // is left alone, so thumbnail lookups on it return null.
      if(paths != null && !paths.isEmpty()) {
        if(getSize(MediaPathSize.THUMB) == null) {
          paths.add(new MediaPath(MediaPathSize.THUMB, 100, 100, "_T.jpg"));
        }
        if(getSize(MediaPathSize.THUMB_2) == null) {
          paths.add(new MediaPath(MediaPathSize.THUMB_2, 200, 200, "_T2.jpg"));
        }
      }
    }
  }

  public MediaPath getSize(MediaPathSize size) {
    setupPaths();

    if(paths != null) {
      for(MediaPath mediaPath : paths) {
        // If the list holds duplicate types, the first entry of the requested type wins.
        if(mediaPath.type == size) return mediaPath;
      }
    }
    
    return null;
  }
  
  public String getUrl(MediaPathSize size) {
    return getUrl(getSize(size));
  }
  
  /**
   * Tries size, then fallback1, then fallback2, and returns null only if all three are missing;
   * asking for LARGE, MEDIUM, SMALL when only SMALL exists returns the SMALL URL.
   */
  public String getUrl(MediaPathSize size, MediaPathSize fallback1, MediaPathSize fallback2) {
    String url = getUrl(size);
    if(url == null) url = getUrl(fallback1);
    if(url == null) url = getUrl(fallback2);
    
    return url;
  }
  
  public String getUrl(MediaPath size) {
    if(size != null && size.path != null) {
      // Absolute http or https paths are returned unchanged; a relative suffix such as "_M.jpg" is
      // appended to path_base.
      if(size.path.startsWith("http://") || size.path.startsWith("https://")) return size.path;
      else return path_base + size.path;
    }
    return null;
  }
  
  /**
   * Picks the non-thumbnail path whose width is nearest to targetWidth, above or below. For 300 with
   * widths 160, 320 and 640 it returns 320. Ties keep the earlier path. Returns null when only
   * thumbnails exist.
   */
  public MediaPath getSize(int targetWidth) {
    // Starts above any realistic width difference so the first non-thumbnail entry is taken.
    int closestDiff = 999999999;
    MediaPath closest = null;
    
    if(paths != null) {
      for(MediaPath mediaPath : paths) {
        // Thumbnails are skipped even when their width is the closest.
        if(mediaPath.type != MediaPathSize.THUMB && mediaPath.type != MediaPathSize.THUMB_2) {
          int diff = Math.abs(mediaPath.width - targetWidth);
          if(diff < closestDiff) {
            closestDiff = diff;
            closest = mediaPath;
          }
        }
      }
    }
    
    return closest;
  }
  
  public String getUrl(int targetWidth) {
    return getUrl(getSize(targetWidth));
  }
  
  @Override
  public String getType() {
    return "media";
  }

  @Override
  public boolean isLiked() {
    return media_liked;
  }

  @Override
  public void setLiked(boolean liked) {
    this.media_liked = liked;
  }

  public Intent getShowProfileIntent(Context context) {
    Intent intent = new Intent(context, NavbarBaseActivity.class);
    // The media id travels in the intent's data URI for NavbarBaseActivity.
    intent.setData(Uri.parse("http://app.example/user/media/" + id));
    return intent;
  }

  public void showFullscreen() {
    // Without a current fragment there is nowhere to add the zoom view, so nothing happens.
    if(Conf.currentFragment != null) {
      String url = getUrl(getSize(Conf.getScreenWidth()));
      Conf.currentFragment.addFragment(ImageZoomFragment.newInstance(url));
    }
  }

  public MediaDetailRow getMediaDetail(Context context) {
    return new MediaDetailRow(context, this);
  }
}
