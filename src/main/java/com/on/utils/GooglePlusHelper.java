package com.on.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;

/**
 * Asks the user to +1 the app. Google Play services (plus) is not part of the app, so "+1" opens
 * the app's Play Store page, where the +1 button is. The prompt shows once: the answer is kept in
 * UserPrefs under PREF_ANSWER ("yes" or "no").
 */
public class GooglePlusHelper {
	public static final String PREF_ANSWER = "plus_one_answer";

	private Activity activity;

	public GooglePlusHelper(Activity activity) {
		this.activity = activity;
	}

	public void showPlusOne() {
		if (activity == null || activity.isFinishing() || UserPrefs.getString(PREF_ANSWER, null) != null)
			return;

		App.logEvent(Conf.EVENT_PLUSONE_SHOW);
		new AlertDialog.Builder(activity)
				.setTitle(R.string.plus_one_title)
				.setMessage(R.string.plus_one_text)
				.setPositiveButton(R.string.plus_one_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answered("yes", Conf.EVENT_PLUSONE_YES);
						try {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						answered("no", Conf.EVENT_PLUSONE_NO);
					}
				})
				.setCancelable(false)
				.show();
	}

	private void answered(String answer, String event) {
		UserPrefs.putString(PREF_ANSWER, answer);
		App.logEvent(event);
	}
}
