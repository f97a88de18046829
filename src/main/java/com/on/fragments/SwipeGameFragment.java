/*
 * Shows a stack of user cards that the person swipes right to like or left to dislike, and reports
 * each choice to the API. A fling listener on the swipe view drives the flow: cards that leave are
 * removed from the CardAdapter, and when the stack runs low refresh fetches more users and appends
 * those not already present. The fragment registers on the event bus in onCreate and unregisters
 * in onDestroy, so keyboard events reach onEvent for its whole life. A right swipe on a user with
 * match_likedby set opens a dialog that links to their profile or a message thread.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.on.activities.TutorialActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.UserListResult;
import com.on.model.Media;
import com.on.model.MediaPath;
import com.on.model.User;
import com.on.utils.Event;
import com.on.view.AsyncImageView;

import java.util.ArrayList;

public class SwipeGameFragment extends BaseFragment {
	/**
	 * One adapter instance lives as long as the fragment, so cards survive view recreation and
	 * onResume can check whether any are left.
	 */
	private CardAdapter adapter = new CardAdapter();
	private SwipeFlingAdapterView swipeView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.bus.register(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.swipe_game, container, false);

		swipeView = (SwipeFlingAdapterView) findViewById(R.id.swipe_view);
		swipeView.setAdapter(adapter);
		swipeView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {

			@Override
			public void removeFirstObjectInAdapter() {
				// Called by the swipe view as the top card leaves; dropping index 0 keeps the
				// adapter in step with the stack on screen.
				adapter.removeFirst();
			}

			@Override
			public void onLeftCardExit(Object dataObject) {
				User u = (User) dataObject;
				// Both the result and a failure of the dislike are ignored, since the card is
				// already gone either way.
				App.api.matchDisliked(u.id, new API.APICallback<APIResult>() {
					@Override
					public void gotAPI(APIResult apiResult) {
					}

					@Override
					public void requestFailed() {
					}
				});
			}

			@Override
			public void onRightCardExit(Object dataObject) {
				final User u = (User) dataObject;
				App.api.matchLiked(u.id, new API.DummyCallback<>());
				// The like request is sent for every right swipe and its result is not awaited;
				// the dialog appears only when match_likedby is set.
				if (u.match_likedby) {
					showMutualMatch(u);
				}
			}

			@Override
			public void onAdapterAboutToEmpty(int itemsInAdapter) {
				// Ask for more data here
				refresh(false);
			}

			@Override
			public void onScroll(float scrollProgressPercent) {
			}
		});

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The loading popup is shown only when there are no cards to swipe; otherwise new users
		// are fetched quietly and appended.
		refresh(adapter.getCount() == 0);

		if (activity.keyboardShowing) {
			hideKeyboard(view);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		App.bus.unregister(this);
	}

	public void onEvent(Event.SoftKeyboardChanged event) {
		// When the keyboard closes, the stack is rebuilt from scratch, and the popup blocks only
		// if the fragment is resumed.
		if (!activity.keyboardShowing) {
			adapter.clear();
			refresh(isResumed());
		}
	}

	/**
	 * Builds the match dialog around the user's circular profile picture: tapping the picture
	 * opens their profile, "Send Message" opens a message thread, and "Continue Playing" just
	 * closes the dialog.
	 */
	private void showMutualMatch(final User user) {
		View v = View.inflate(activity, R.layout.mutual_match_dialog, null);
		((AsyncImageView) v.findViewById(R.id.pic)).setCircular(true);
		((AsyncImageView) v.findViewById(R.id.pic))
				.getUrl(user.getProfilePicUrl());
		((AsyncImageView) v.findViewById(R.id.pic))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						addFragment(ProfileFragment
								.newInstance(
										user,
										user.profile_image));
					}
				});

		new AlertDialog.Builder(getActivity())
				.setView(v)
				.setPositiveButton("Send Message",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
								addFragment(MessageThreadFragment
										.newInstance(user));
							}
						})
				.setNegativeButton("Continue Playing", null).create().show();
	}

	/**
	 * The popup is shown only when blocking but hidden on both success and failure, so a
	 * non-blocking call also closes any popup still open. Incoming users go through addUser, which
	 * skips ids already present, and one notify follows the whole batch.
	 */
	private void refresh(boolean blocking) {
		if (blocking) {
			showPopupLoading();
		}

		App.api.getMatchUsers(new API.APICallback<UserListResult>() {
			@Override
			public void gotAPI(UserListResult apiResult) {
				hideLoading();
				for (User u : apiResult.users) {
					adapter.addUser(u);
				}
				adapter.notifyDataSetChanged();
			}

			@Override
			public void requestFailed() {
				hideLoading();
			}
		});
	}

	@Override
	public String getTitle() {
		return "Make a match!";
	}

	/**
	 * Backs the card stack with a list in display order, where index 0 is the top card.
	 */
	private class CardAdapter extends BaseAdapter {
		public final ArrayList<User> users = new ArrayList<User>();

		public void addUser(User user) {
			// Linear scan by id, so a user returned by repeated fetches appears only once; a stack
			// holding ids 4 and 7 ignores another 7.
			for (User u : users) {
				if (u.id == user.id) {
					return;
				}
			}

			users.add(user);
		}

		public void removeFirst() {
			// Requires a non-empty list; on an empty one ArrayList.remove(0) throws
			// IndexOutOfBoundsException.
			users.remove(0);
			notifyDataSetChanged();
		}
		
		public void clear() {
			users.clear();
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public User getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LayoutInflater inflater = getActivity().getLayoutInflater();
			if (view == null) {
				view = inflater.inflate(R.layout.swipe_item, parent, false);
			}

			final User user = getItem(position);
			Media media = user.profile_image;
			// Picks the image variant for the screen width, then LARGE, then FULL. If none exists,
			// the view is returned without binding any user data.
			int targetWidth = Conf.getScreenWidth();
			MediaPath mp = media.getSize(targetWidth);
			if (mp == null)
				mp = media.getSize(MediaPath.MediaPathSize.LARGE);
			// fallback on just the full size
			if (mp == null)
				mp = media.getSize(MediaPath.MediaPathSize.FULL);

			if (mp != null) {
				View miniProfile = view.findViewById(R.id.profile);

				user.addBadges(
						miniProfile.findViewById(R.id.badge_holder),
						true);

				miniProfile.findViewById(R.id.online_now).setVisibility(
						user.online_now == Configuration.YesNo.Y ? View.VISIBLE : View.GONE);

				((TextView) miniProfile.findViewById(R.id.name)).setText(user.name);

				((TextView) miniProfile.findViewById(R.id.age_location))
						.setText(user
								.getAgeLocationText(User.LocationDisplay.CITY_AND_COUNTRY));

				final AsyncImageView imageView = (AsyncImageView) view
						.findViewById(R.id.image);
				// Keeps the photo's aspect ratio: a photo 600 wide and 900 high gives 1.5, so the
				// view is one and a half times as tall as it is wide.
				imageView.setHeightRatio((float) mp.height / mp.width);
				imageView.setBackgroundColor(Color.LTGRAY);
				imageView.setShowLoading(false);
				imageView.getUrl(media.getUrl(mp));

				view.findViewById(R.id.help).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								TutorialActivity.show(R.layout.tutorial_swipe_game);
							}
						});
				view.findViewById(R.id.like).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The buttons fling the top card right or left as a swipe would,
								// so like and dislike go through the same exit callbacks.
								swipeView.getTopCardListener().selectRight();
							}
						});
				view.findViewById(R.id.dislike).setOnClickListener(
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								swipeView.getTopCardListener().selectLeft();
							}
						});
			}

			return view;
		}
	}
}
