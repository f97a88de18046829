/*
 * Shows a paged list of users for one mode, such as followers or visitors, of the user or item
 * whose id is in the arguments. newInstance stores the id, mode and item count in the arguments;
 * onCreate reads them back, onCreateView inflates the list, and onActivityCreated attaches the
 * adapter and a scroll listener that loads the next page near the end. refresh(page) asks
 * Mode.getAPI for a page, appends its users and may put a visible limit with a prompt on the
 * adapter.
 */
package com.on.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.on.adapters.UserAdapter;
import com.on.android.App;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.UserListResult;
import com.on.model.BlockType;
import com.on.model.User;

import java.util.ArrayList;

public class UserListFragment extends RefreshableBaseFragment {
	private ListView list;

	private int id;
	private Mode mode;
	/**
	 * Total count supplied by the caller; used only to work out how many items are hidden past the
	 * limit.
	 */
	private int itemCount;

	private UserAdapter usersAdapter;
	private boolean hasNextPage = true;
	private int currentPage = 0;

	private ArrayList<User> users = new ArrayList<User>();

	public static UserListFragment newInstance(int id, Mode mode) {
		return newInstance(id, 0, mode);
	}

	public static UserListFragment newInstance(int id, int itemCount, Mode mode) {
		UserListFragment f = new UserListFragment();
		Bundle args = new Bundle();
		// The mode travels as its name and is rebuilt with valueOf in onCreate.
		args.putString("mode", mode.toString());
		args.putInt("id", id);
		args.putInt("itemCount", itemCount);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		id = getArguments().getInt("id");
		itemCount = getArguments().getInt("itemCount");

		String modeString = getArguments().getString("mode");
		if (modeString != null) {
			mode = Mode.valueOf(modeString);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Runs after onCreateView, so list is already set; the adapter shares the users list, so
		// changes need only a notify.
		usersAdapter = new UserAdapter(activity, users);
		list.setAdapter(usersAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> view, View row, int position,
					long rowId) {
				users.get(position).show();
			}
		});

		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisible,
					int visibleCount, int totalCount) {
				// Loads the next page once the last visible row is within five of the end: with 20
				// rows, first visible 10 and 6 visible, 16 >= 15 triggers it. Repeat scroll events
				// during a load are dropped by the guard in refresh.
				if (hasNextPage && totalCount > 0
						&& (firstVisible + visibleCount) >= (totalCount - 5)) {
					refresh(currentPage + 1);
				}
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.generic_list, container, false);

		list = (ListView) findViewById(R.id.list);

		return view;
	}

	@Override
	public String getTitle() {
		return getString(mode.title);
	}

	@Override
	public void refresh() {
		refresh(1);
	}

	public void refresh(final int page) {
		// Only one request runs at a time; calls made while one is pending are dropped, not
		// queued.
		if (isRefreshing()) {
			return;
		}

		// Without an id or a mode there is nothing to load, so the fragment closes.
		if (id == 0 || mode == null) {
			finish();
			return;
		}

		currentPage = page;
		// Page 1 starts over, so a reload does not duplicate earlier users.
		if (currentPage == 1) {
			users.clear();
			usersAdapter.notifyDataSetChanged();
		}

		setRefreshing();
		mode.getAPI(currentPage, id, new API.APICallback<UserListResult>() {
			@Override
			public void gotAPI(UserListResult apiResult) {
				if (apiResult.users != null) {
					users.addAll(apiResult.users);
					usersAdapter.notifyDataSetChanged();
				}

				int limit = apiResult.free_visible;
				BlockType block = apiResult.like_block;
				// A negative free_visible or a missing block means every user can be shown.
				// Otherwise the prompt counts the hidden items: itemCount 30 with limit 10 gives
				// "+20 more likes".
				if (limit < 0 || block == null) {
					usersAdapter.removeLimit();
				} else {
					// After the block is resolved, the list is reloaded from its first page.
					block.successRunnable = new Runnable() {
						@Override
						public void run() {
							refresh(1);
						}
					};
					usersAdapter.setLimit(
							limit,
							"+" + (itemCount - limit)
									+ " more likes, Tap to view them all!",
							block);
				}

				hasNextPage = apiResult.hasNextPage();
				showEmptyListText(users.size() == 0, mode.emptyString);
				dataLoaded(true);
			}

			@Override
			public void requestFailed() {
				// Automatic paging stays off after a failure until a later request succeeds and
				// sets hasNextPage again.
				hasNextPage = false;
				showEmptyListText(users.size() == 0, mode.emptyString);
				dataLoaded(false);
			}
		});
	}

	/**
	 * Each mode pairs a title and an empty-list string resource with the API call that fetches its
	 * pages.
	 */
	public static enum Mode {
		FOLLOWERS(R.string.followers, R.string.empty_followers), FOLLOWING(
				R.string.following, R.string.empty_following), VISITORS(
				R.string.visitors, R.string.empty_visitors), USER_LIKERS(
				R.string.likers, R.string.empty_liked_by), MEDIA_LIKERS(
				R.string.liked_by, R.string.empty_liked_by), STATUS_LIKERS(
				R.string.liked_by, R.string.empty_liked_by);

		public int title;
		public int emptyString;

		private Mode(int title, int emptyString) {
			this.title = title;
			this.emptyString = emptyString;
		}

		public void getAPI(int page, int id, API.APICallback<UserListResult> cb) {
			if (this == FOLLOWERS) {
				App.api.getFollowers(id, page, cb);
			} else if (this == FOLLOWING) {
				App.api.getFollowing(id, page, cb);
			} else if (this == VISITORS) {
				// Visitors are fetched without the id.
				App.api.getVisitors(page, cb);
			} else if (this == USER_LIKERS) {
				App.api.getLikers(id, page, cb);
			} else if (this == MEDIA_LIKERS) {
				App.api.getTopicLikers("media", id, page, cb);
			} else if (this == STATUS_LIKERS) {
				App.api.getTopicLikers("status", id, page, cb);
			}
		}
	}
}
