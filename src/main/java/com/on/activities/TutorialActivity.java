/*
 * Shows a tutorial layout whose resource id arrives in the "resid" extra. Its ok button closes the
 * screen and runs the Runnable that show() stored in a static field. That Runnable runs at most
 * once, and it is dropped if the screen is paused before ok is tapped.
 */
package com.on.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import com.on.android.Conf;
import com.on.android.R;

public class TutorialActivity extends BaseActivity {
	private static Runnable runnable;
	private int resId = 0;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle b = getIntent().getExtras();
		// A missing or zero "resid" closes the screen at once.
		if (b != null && b.getInt("resid") != 0) {
			resId = b.getInt("resid");
			
			// Only the swipe-game intro keeps the action bar, and onCreateOptionsMenu gives only
			// that layout a menu.
			if (resId != R.layout.tutorial_swipe_game_intro) {
				actionBar.hide();
			}

			setContentView(resId);

			findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// finish() does not stop this handler, so the stored Runnable still runs
					// before the pause. It is then cleared so it cannot run twice.
					finish();
					if (runnable != null) {
						runnable.run();
						runnable = null;
					}
				}
			});
		} else {
			finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Leaving the screen any other way discards the pending callback.
		runnable = null;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		boolean ret = false;

		if (resId == R.layout.tutorial_swipe_game_intro) {
			getMenuInflater().inflate(R.menu.whos_on, menu);
			ret = true;
		}

		return ret;
	}

	public static void show(int resid) {
		show(resid, null);
	}
	
	public static void show(int resid, Runnable r) {
		if (Conf.currentActivity != null) {
			// The callback is kept in a static field because a Runnable cannot travel in the
			// Intent. With no current activity, nothing is stored or started.
			runnable = r;
			Intent i = new Intent(Conf.currentActivity, TutorialActivity.class);
			i.putExtra("resid", resid);
			Conf.currentActivity.startActivitySameTab(i);
		}
	}
}
