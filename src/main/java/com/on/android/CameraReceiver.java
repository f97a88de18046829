/*
 * Opens CameraActivity in a new task, kept out of recents, when the camera-button broadcast
 * arrives, unless that activity is already current. Without a login it leaves the broadcast alone.
 */
package com.on.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.on.activities.CameraActivity;

public class CameraReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.i("On", "Got broadcast for camera button!");
    	if(!Conf.hasAuth()) { return; }
    	// Aborting stops lower-priority receivers of this ordered broadcast from also handling it.
    	abortBroadcast();
    	
    	if(Conf.currentActivity == null || !(Conf.currentActivity instanceof CameraActivity)) {
    		Intent next = new Intent(context, CameraActivity.class);
    		next.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
    		context.startActivity(next);
    	}
    }
}
