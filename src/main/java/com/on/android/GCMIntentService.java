/*
 * Receives callbacks from the GCM library's base intent service, registered under
 * Conf.GCM_SENDER_ID. When a message carries a non-empty "notification" extra, the JSON is decoded
 * into a PushNotification with Conf.gson and passed to NotificationManager.handleEvent. New
 * registration ids go to GCMManager, which decides whether the server needs them, while errors are
 * only logged.
 */
package com.on.android;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gcm.GCMBaseIntentService;
import com.on.model.PushNotification;

public class GCMIntentService extends GCMBaseIntentService {

    public GCMIntentService() {
        super(Conf.GCM_SENDER_ID);
        Conf.l("GCMIntentService constructed");
    }

    @Override
    protected void onError(Context context, String errorId) {
        Conf.l("onError: "+errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent) {
        // Sets the shared Conf.appContext from this service's application context if it is still
        // null, before the notification is handled.
        if (Conf.appContext == null)
            Conf.appContext = this.getApplicationContext();
        
        Conf.l("Got GCM Message: "+intent);
        Bundle extras = intent.getExtras();
        if (extras != null) {
            String notificationJson = extras.getString("notification");
            Conf.l("notificationJson: "+notificationJson);
            if (notificationJson != null && notificationJson.length() > 0) {
                try {
                    PushNotification notification = Conf.gson.fromJson(notificationJson, PushNotification.class);
                    NotificationManager.handleEvent(context, notification);
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        GCMManager.resubmitGCMRegistrationIfNeeded(registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
    }

}
