/*
 * Caches Media and StatusUpdate objects by integer id for five minutes, so repeat lookups skip the
 * server. Each lookup first evicts expired entries, then either hands back a cached object through
 * the callback or fetches it from App.api and caches it on success. Expiry is tracked per class as
 * a LinkedList of (id, expiry time) pairs in insertion order. Because every entry gets the same
 * timeout, the head always holds the earliest expiry, and eviction pops from the front until it
 * reaches one still valid. Stores from API callbacks, clear and eviction removals lock on the
 * cache map, while lookups read without locking. No callback is made on API errors or failed
 * requests.
 */
package com.on.android;

import android.util.Pair;
import android.util.SparseArray;

import com.on.api.API;
import com.on.api.result.MediaResult;
import com.on.api.result.StatusUpdateResult;
import com.on.model.APIError;
import com.on.model.Media;
import com.on.model.StatusUpdate;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Cache media details that we've downloaded in the past so that we don't need to fetch them again from the server.
 */
public class MediaCache {
    /**
     * 5 * 60 * 1000 = 300,000 ms.
     */
    private static final long CACHE_TIMEOUT = 5 * 60 * 1000;
    
    /**
     * This array drives the static setup, evict and clear, so a new cached type must be listed
     * here.
     */
    private static final Class[] supportedClasses = new Class[] { 
        Media.class, 
        StatusUpdate.class 
    };
    
    /**
     * This map goes from class to an id-indexed SparseArray of cached objects, and it also serves
     * as the lock object for writes.
     */
    private static final HashMap<Class, SparseArray<Object>> cache = new HashMap<Class, SparseArray<Object>>();
    /**
     * Expiry pairs for each class are ordered oldest first, and evictType relies on that order.
     */
    private static final HashMap<Class, LinkedList<Pair<Integer, Long>>> cacheTimes = new HashMap<Class, LinkedList<Pair<Integer, Long>>>();

    
    static {
        // The static setup creates both structures for every supported class before any lookup
        // runs.
        for(Class cls : supportedClasses) {
            cache.put(cls, new SparseArray<Object>());
            cacheTimes.put(cls, new LinkedList<Pair<Integer, Long>>());
        }
    }
    
   
    public interface GotMediaCB {
        void gotMedia(Media media);
    }
    
    public interface GotStatusCB {
        void gotStatus(StatusUpdate status);
    }
    
    public static void getStatusUpdate(final int statusId, final GotStatusCB cb) {
        evict();
        
        SparseArray<Object> cacheArray = cache.get(StatusUpdate.class);
        // A missing per-type array is made anew.
        if(cacheArray == null) {
            cacheArray = new SparseArray<Object>();
            cache.put(StatusUpdate.class, cacheArray);
        }
        
        // On a hit, cb is called directly on the caller's thread, before the method returns.
        final StatusUpdate check = (StatusUpdate) cacheArray.get(statusId);
        if(check != null) {
            cb.gotStatus(check);
        } else {
            App.api.getStatusUpdate(statusId, new API.APICallback<StatusUpdateResult>() {
                @Override
                public void gotAPI(StatusUpdateResult apiResult) {
                    // A result without data is neither cached nor reported.
                    final StatusUpdate st = apiResult.data;
                    if(st != null) {
                        // The result's recent comments are attached to the status before caching,
                        // so later hits carry them too.
                        st.comments_recent = apiResult.comments;
                        synchronized(cache) {
                            cache.get(StatusUpdate.class).put(statusId, st);
                            // Example: an entry cached at t = 1,000,000 ms gets expiry 1,300,000
                            // and is evicted by the first lookup after that time.
                            cacheTimes.get(StatusUpdate.class).addLast(new Pair<Integer, Long>(statusId, System.currentTimeMillis() + CACHE_TIMEOUT));
                        }
                        if(cb != null)
                            cb.gotStatus(st);
                    }
                }

                // No callback is made on API errors or failed requests, so cb never hears about
                // them.
                @Override
                public boolean apiError(List<APIError> error) {
                    return true;
                }
                
                @Override
                public void requestFailed() { }
            });
        }
    }
    
    public static void get(final int mediaId, final GotMediaCB cb) {
        evict();
        
        SparseArray<Object> cacheArray = cache.get(Media.class);
        if(cacheArray == null) {
            cacheArray = new SparseArray<Object>();
            cache.put(Media.class, cacheArray);
        }
        
        final Media check = (Media) cacheArray.get(mediaId);
        if(check != null) {
            cb.gotMedia(check);
        } else {
            App.api.getMedia(mediaId, new API.APICallback<MediaResult>() {
                @Override
                public void gotAPI(MediaResult apiResult) {
                    // A result without media is neither cached nor reported.
                    final Media med = apiResult.media;
                    if(med != null) {
                        med.comments_recent = apiResult.comments;
                        // The caption is attached to the media and given the media's user, so
                        // caption rendering has an author.
                        med.caption = apiResult.caption;
                        if(med.caption != null)
                            med.caption.user = med.user;
                        
                        synchronized(cache) {
                            cache.get(Media.class).put(mediaId, med);
                            cacheTimes.get(Media.class).addLast(new Pair<Integer, Long>(mediaId, System.currentTimeMillis() + CACHE_TIMEOUT));
                        }
                        if(cb != null)
                            cb.gotMedia(med);
                    }
                }

                @Override
                public boolean apiError(List<APIError> error) {
                    return true;
                }
                
                @Override
                public void requestFailed() { }
            });
        }       
    }
    
    /**
     * Only the Media array entry is removed. Its expiry pair stays in cacheTimes and is popped
     * later, and removing an absent id from a SparseArray does nothing.
     */
    public static void bust(final int mediaId) {
        final SparseArray<Object> mediaCache = cache.get(Media.class);
        if(mediaCache != null)
            mediaCache.remove(mediaId);
    }
    
    /**
     * The objects are emptied but the expiry lists are not. Their leftover pairs are popped
     * harmlessly as they expire.
     */
    public static void clear() {
        synchronized(cache) {
            for(Class cls : supportedClasses)
                cache.get(cls).clear();
        }
    }
    
    private static void evict() {
        for(Class cls : supportedClasses)
            evictType(cls);
    }
    
    /**
     * Pops expired pairs from the head, removing each pair's id from the class's array, and stops
     * at the first unexpired pair. Any exception ends this pass quietly.
     */
    private static void evictType(final Class cls) {
        try {
            final SparseArray<Object> typeCache = cache.get(cls);
            final LinkedList<Pair<Integer, Long>> typeCacheTimes = cacheTimes.get(cls);
            while(typeCacheTimes.size() > 0) {
                final Pair<Integer, Long> oldest = typeCacheTimes.getFirst();
                // A pair expiring at 1,300,000 is removed once the clock reads 1,300,001 or later.
                if(oldest != null && oldest.second < System.currentTimeMillis()) {
                    synchronized(cache) {
                        typeCache.remove(oldest.first);
                        typeCacheTimes.removeFirst();
                    }
                } else
                    return;
            }
        } catch(Exception ex) {
        }
    }
}
