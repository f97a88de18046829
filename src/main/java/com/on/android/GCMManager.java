/*
 * Tracks this device's GCM registration and reports it to the server, keeping three UserPrefs
 * values: the confirmed id, when it was confirmed, and the earliest time another submit may run.
 * ensureRegistered asks GCMRegistrar to register when no id exists or the confirmation is older
 * than a day. The id then arrives through GCMIntentService.onRegistered, which calls
 * resubmitGCMRegistrationIfNeeded. That method submits when the id changed or the confirmation
 * went stale, but never before the retry time. Each submit sets a five-minute backoff, and success
 * records the id and time and clears the backoff. clearRegistration forgets the confirmation and
 * asks the server to drop the current id.
 */
package com.on.android;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.utils.UserPrefs;

public class GCMManager {
    public static final String PREF_PUSH_ENABLED = "push_enabled";
    public static final String PREF_GCM_REGISTRATION = "gcm_registration_id";
    public static final String PREF_GCM_REGISTRATION_TIME = "gcm_registration_id_time";
    public static final String PREF_GCM_RETRY = "gcm_registration_retry";
    
    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms, so a confirmed id is resubmitted once it is a day old.
     */
    private static final long RESUBMIT_TIME = 1000L * 60L * 60L * 24L;   // every 24 hours
    /**
     * 300,000 ms separates submit attempts while no success has been recorded.
     */
    private static final long SUBMIT_BACKOFF = 1000L * 60L * 5L;   // wait 5 minutes before another submit attempt
    
    public static void ensureRegistered(Context context) {
        try {
        	final String regId = GCMRegistrar.getRegistrationId(context);
	        	
            // With no confirmation stored, the time reads 0, so this condition holds and
            // registration is requested again.
            if(regId.equals("") || System.currentTimeMillis() > (getConfirmedRegistrationTime() + RESUBMIT_TIME)) {
                GCMRegistrar.register(context, Conf.GCM_SENDER_ID);        
            }
        } catch(Exception ex) {
        	ex.printStackTrace();
        }
    }    
    
    public synchronized static void resubmitGCMRegistrationIfNeeded(final String regId) {
        // Null or empty ids are ignored.
        if(regId == null || regId.length() <= 0)
            return;
            
        String prevRegistration = getConfirmedRegistration();
        // Example: if the stored id is "A" and "B" arrives, the ids differ and a submit is due. If
        // "A" arrives 25 hours after confirmation, the stale time makes a submit due.
        if(!regId.equals(prevRegistration) || System.currentTimeMillis() >= (getConfirmedRegistrationTime() + RESUBMIT_TIME)) {
            // resubmit
            long nextRetry = getNextRetry();
            // A retry time of 0, set after success or clearing, lets the submit go immediately.
            if(System.currentTimeMillis() >= nextRetry)
                submitGCMRegistration(regId);
        }
    }
    
    private synchronized static void submitGCMRegistration(final String regId) {
    	
        // The backoff is written before the request, so repeated calls within five minutes do not
        // submit again. A failure leaves the backoff in place, so the next try waits for it to
        // pass.
        setNextRetry(System.currentTimeMillis() + SUBMIT_BACKOFF);
        // "unregistered" is sent when no user is signed in, together with the id and the app
        // version code.
        App.api.registerGCM(Conf.currentUser == null ? "unregistered" : "", regId, App.versionCode, new API.APICallback<APIResult>() {
            @Override
            public void gotAPI(APIResult result) {
                setConfirmedRegistration(regId);
                setNextRetry(0);
            }
            
            @Override
            public void requestFailed() {
            }
        });
    }
    
    public static void clearRegistration() {
        // Clearing the confirmation and the retry time first means the next id that arrives is
        // submitted at once.
        setConfirmedRegistration(null);
        setNextRetry(0);        
        try {
        	final String regId = GCMRegistrar.getRegistrationId(Conf.appContext);
            // The server is asked to unregister only when the library holds an id. Any exception
            // from the lookup or the call is ignored.
            if(!regId.equals(""))
                App.api.unregisterGCM(regId, new API.DummyCallback<APIResult>());
        } catch(Exception ex) { }
    }
    
    private static String getConfirmedRegistration() {
        return UserPrefs.getString(PREF_GCM_REGISTRATION, "");
    }

    private static long getConfirmedRegistrationTime() {
        return UserPrefs.getLong(PREF_GCM_REGISTRATION_TIME, 0);
    }
    
    /**
     * A null id removes both stored values, and any other id stores it together with the current
     * time.
     */
    private static void setConfirmedRegistration(String regId) {
        if(regId != null) {
            UserPrefs.putString(PREF_GCM_REGISTRATION, regId);
            UserPrefs.putLong(PREF_GCM_REGISTRATION_TIME, System.currentTimeMillis());
        } else {
            UserPrefs.remove(PREF_GCM_REGISTRATION);
            UserPrefs.remove(PREF_GCM_REGISTRATION_TIME);
        }
    }

    private static long getNextRetry() {
        return UserPrefs.getLong(PREF_GCM_RETRY, 0);
    }

    private static void setNextRetry(long time) {
        UserPrefs.putLong(PREF_GCM_RETRY, time);
    }
}
