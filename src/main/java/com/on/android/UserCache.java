/*
 * Holds process-wide static user state: a SparseArray of User objects keyed by id, and a
 * blocked-id set that stays null until it is first loaded. getUser answers from the array when it
 * holds the id; otherwise it fetches the profile through App.api and passes it to add and then to
 * the callback. isUserBlocked waits for the blocked set to load before it answers.
 */
package com.on.android;

import android.util.SparseArray;

import com.on.api.API;
import com.on.api.result.BlockedUserIdsResult;
import com.on.api.result.ProfileResult;
import com.on.model.User;

import java.util.HashSet;

public class UserCache {

	private static final SparseArray<User> users = new SparseArray<User>();

	private static HashSet<Integer> blockedUserIds;

	public static interface GotUserCB {
		public void gotUser(User user);
	}
	public static interface GotUserBlockedCB {
		public void gotUserBlocked(boolean isBlocked);
	}

	public static void add(User user) {
		if (user == null) {
			return;
		}
		// Only the signed-in user's object is acted on: it becomes the current user, and premium
		// status is refreshed after that swap.
		if (user.id == Conf.currentUserId) {
			user.credits = Conf.currentUser.credits; // Preserve the number of credits this user has
			Conf.setCurrentUser(user);
			Billing.fetchPremiumStatus();
		}
	}

	public static void getUser(final int userId, final GotUserCB cb) {

		// Ids of zero or below return at once and never reach the callback.
		if (userId <= 0) {
			return;
		}

		// Try to get from users
		if (users.get(userId) != null) {
			cb.gotUser(users.get(userId));

			// Get from network
		} else {
			App.api.getUser(userId, 1, new API.APICallback<ProfileResult>() {
				@Override
				public void gotAPI(ProfileResult apiResult) {
					if (apiResult.user != null) {
						add(apiResult.user);
						if (cb != null) {
							cb.gotUser(apiResult.user);
						}
					}
				}

				// On a failed request neither add nor the callback runs.
				@Override
				public void requestFailed() {
				}
			});
		}
	}

	public static void clear() {
		users.clear();
	}


	public static void loadBlockedUsers() {
		loadBlockedUsers(null);
	}

	/**
	 * A request goes out only while the set is null and Conf.hasAuth() holds; otherwise the
	 * runnable is not run.
	 */
	public static void loadBlockedUsers(final Runnable runnable) {
		// Load if it needs it
		if (blockedUserIds == null && Conf.hasAuth()) {
			App.api.getBlockedUserIds(new API.APICallback<BlockedUserIdsResult>() {
				@Override
				public void gotAPI(BlockedUserIdsResult apiResult) {
					if (apiResult.ids != null) {
						blockedUserIds = new HashSet<Integer>();
						blockedUserIds.addAll(apiResult.ids);
						if (runnable != null) {
							runnable.run();
						}
					}
				}

				@Override
				public void requestFailed() {

				}
			});
		}
	}

	/**
	 * While the set is null, this loads it and then calls itself again; by then the set is
	 * non-null, so it recurses at most once. If loading is skipped or fails, cb is never called.
	 */
	public static void isUserBlocked(final int userId, final GotUserBlockedCB cb) {
		// Try to get from block list
		if (blockedUserIds == null) {
			loadBlockedUsers(new Runnable() {
				@Override
				public void run() {
					isUserBlocked(userId, cb);
				}
			});

		} else if (cb != null) {
			cb.gotUserBlocked(blockedUserIds.contains(userId));
		}
	}

	public static boolean hasLoadedBlockList() {
		return blockedUserIds != null;
	}

	/**
	 * Before the first load both edits are no-ops, and a later load builds the set only from the
	 * server's ids.
	 */
	public static void addBlockedUser(int userId) {
		if (blockedUserIds != null) {
			blockedUserIds.add(userId);
		}
	}

	public static void removeBlockedUser(int userId) {
		if (blockedUserIds != null) {
			blockedUserIds.remove(userId);
		}
	}
}
