package com.on.activities;

import android.content.Intent;
import android.os.Bundle;

import com.on.android.Conf;
import com.on.android.Messaging;
import com.on.api.result.AuthorizationResult;

/**
 * Base of the logged-out screens. A signed-in user never stays on them: one restored from disk
 * goes straight into the app, and a sign-in or sign-up ends in loginSuccess.
 */
public class ExternalBaseActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requireLogin();
		if (Conf.isLoggedIn()) {
			openApp();
		}
	}

	/**
	 * Stores the session the server handed out (memory and disk) and enters the app. A result
	 * without an auth token signs nobody in.
	 */
	protected void loginSuccess(AuthorizationResult result) {
		if (result == null || result.auth == null || result.auth.length() == 0) {
			return;
		}

		Conf.setAuth(result.auth);
		if (result.chat != null) {
			Conf.saveMessagingCredentials(result.chat.username, result.chat.password);
			Messaging.setCredentials(result.chat);
		}
		Conf.setCurrentUser(result.user);

		openApp();
	}

	/**
	 * Opens the tabbed screen in a new task, which closes every logged-out screen under this one.
	 */
	private void openApp() {
		Intent intent = new Intent(this, NavbarBaseActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
		finish();
	}
}
