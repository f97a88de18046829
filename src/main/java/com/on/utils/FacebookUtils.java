package com.on.utils;

import android.app.Activity;

import com.facebook.Session;
import com.facebook.SessionState;
import com.on.android.Conf;

import java.util.Arrays;
import java.util.List;

/**
 * Facebook sign-in on the SDK's active Session. The session's login UI finishes through
 * BaseActivity.onActivityResult, which hands the result to the active session.
 */
public class FacebookUtils {
	private static final List<String> READ_PERMISSIONS = Arrays.asList("public_profile", "email", "user_birthday");
	private static final List<String> PUBLISH_PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * gotAuth gets the access token, or null when sign-in failed or was cancelled.
	 */
	public static abstract class FacebookAuthCB {
		public abstract void gotAuth(String token);
	}

	/**
	 * Answers at once with an open session's token, otherwise opens a session for read
	 * permissions, with the login UI. cb is told once.
	 */
	public static void getAuth(Activity activity, final FacebookAuthCB cb) {
		Session session = Session.getActiveSession();
		if (session != null && session.isOpened()) {
			cb.gotAuth(session.getAccessToken());
			return;
		}

		try {
			Session.openActiveSession(activity, true, READ_PERMISSIONS, new Session.StatusCallback() {
				@Override
				public void call(Session session, SessionState state, Exception exception) {
					Conf.l("facebook session " + state + (exception != null ? ": " + exception : ""));
					if (state.isOpened() || state.isClosed()) {
						session.removeCallback(this);
						cb.gotAuth(state.isOpened() ? session.getAccessToken() : null);
					}
				}
			});
		} catch (Exception e) {
			// e.g. no Facebook application id in the manifest
			e.printStackTrace();
			cb.gotAuth(null);
		}
	}

	/**
	 * Asks the open session for publish permission. Without an open session, or when it already
	 * has the permission, cb is called at once with the session as it is.
	 */
	public static void requestWritePermissions(Activity activity, Session.StatusCallback cb) {
		Session session = Session.getActiveSession();
		if (session == null || !session.isOpened() || hasPublishPermissions()) {
			cb.call(session, session != null ? session.getState() : SessionState.CLOSED, null);
			return;
		}

		try {
			session.requestNewPublishPermissions(new Session.NewPermissionsRequest(activity, PUBLISH_PERMISSIONS).setCallback(cb));
		} catch (Exception e) {
			e.printStackTrace();
			cb.call(session, session.getState(), e);
		}
	}

	public static boolean hasPublishPermissions() {
		Session session = Session.getActiveSession();
		return session != null && session.isOpened() && session.getPermissions().containsAll(PUBLISH_PERMISSIONS);
	}

	/**
	 * Closes the session and forgets its cached token.
	 */
	public static void logout() {
		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
			Session.setActiveSession(null);
		}
	}
}
