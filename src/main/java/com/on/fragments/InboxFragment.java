/*
 * Shows the user's message threads page by page, opens a thread on tap, deletes one after
 * confirmation on long press, and toggles the account's message filter. refresh(page) is guarded
 * by isRefreshing: page 1 clears the list and pushed notifications, and later pages append as the
 * list nears its end while hasNextPage holds. Incoming-message events refresh at once when the
 * fragment is resumed and otherwise set requiresRefresh, which onResume acts on. Bus registration
 * lasts from onCreateView to onDestroyView. The filter switch writes the account option, reloads
 * on success and flips itself back on failure.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.on.activities.NavbarBaseActivity;
import com.on.adapters.InboxAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.Messaging;
import com.on.android.NotificationManager;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.api.API;
import com.on.api.request.AccountInfoRequest;
import com.on.api.result.APIResult;
import com.on.api.result.AccountInfoResult;
import com.on.api.result.InboxResult;
import com.on.model.Message;
import com.on.model.MessageThread;
import com.on.model.User;
import com.on.utils.CommonPopups;
import com.on.utils.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * This is the base fragment for doing paging of incoming messages.
 * 
 * We also provide a "filter messages" switch here for the users, which sets the account's
 * "messaging_has_interacted" option.
 *
 */
public class InboxFragment extends RefreshableBaseFragment {

	private ArrayList<MessageThread> messages = new ArrayList<MessageThread>();
	private InboxAdapter threadsAdapter;
	private boolean requiresRefresh = false;

	private Switch filterUsersCheck;
	private View filterHolder;

	private ListView list;
	private boolean hasNextPage = false;
	private int currentPage = 1;

	
	/**
	 * Opens the inbox on the INBOX tab; a second path segment is parsed as a user id, and that
	 * user's thread opens once UserCache returns the user. A non-numeric segment throws, is caught
	 * and printed, and the inbox alone is shown. Always returns true.
	 */
	public static Boolean loadFromUri(final NavbarBaseActivity act, final Uri uri, final Bundle extras) {
		final List<String> params = uri.getPathSegments();
		act.addFragment(new InboxFragment(), NavbarBaseActivity.TabType.INBOX);
		if (params.size() > 1) {
			try {
				final int userId = Integer.parseInt(params.get(1));
				act.showPopupLoading();
				UserCache.getUser(userId, new UserCache.GotUserCB() {
					public void gotUser(final User user) {
						act.addFragment(MessageThreadFragment.newInstance(user));
					};
				});
			}
			catch (final Exception e) {
				e.printStackTrace();
			}
		}
		return true;
	}
	
	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter wraps the messages list itself, so refresh only has to change messages and
		// notify.
		threadsAdapter = new InboxAdapter(activity, messages);
		list.setAdapter(threadsAdapter);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.inbox, container, false);

		filterHolder = findViewById(R.id.filter_holder);
		filterUsersCheck = (Switch)findViewById(R.id.filter_messages);
		list = (ListView)findViewById(R.id.list);

		list.setAdapter(threadsAdapter);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(final AbsListView view, final int scrollState) {
			}

			@Override
			public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
				// Loads the next page once the last visible row is within 5 of the end; with 20
				// rows, first visible 12 and 4 visible, 16 >= 15 triggers it. The isRefreshing
				// guard in refresh stops repeated scroll callbacks from sending duplicate
				// requests.
				if (hasNextPage && (totalItemCount > 0) && ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 5))) {
					refresh(currentPage + 1);
				}
			}
		});
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> parent, final View row, final int position, final long id) {

				final MessageThread other = threadsAdapter.getItem(position);
				try {
					// When the thread's first message is incoming, it is marked viewed locally so
					// the row redraws as read. An empty or null thread throws here, the exception
					// is swallowed, and the thread still opens.
					if (other.thread.get(0).direction == Message.Direction.FROM) {
						other.thread.get(0).viewed = Configuration.YesNo.Y;
						threadsAdapter.notifyDataSetInvalidated();
					}
				}
				catch (final Exception e) {
				}
				addFragment(MessageThreadFragment.newInstance(other));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				final MessageThread other = threadsAdapter.getItem(position);
				new AlertDialog.Builder(activity).setTitle(R.string.delete_message).setMessage(R.string.are_you_sure_you_want_to_delete)
						.setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.okay, new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog, final int whichButton) {
								deleteThread(other);
							}
						}).create().show();
				return true;
			}
		});

		filterHolder.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				CommonPopups.showFilterHelp(InboxFragment.this.getActivity());
			}
		});

		filterUsersCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				// The listener is kept so requestFailed can detach and then reattach it.
				final CompoundButton.OnCheckedChangeListener listener = this;

				showPopupLoading();
				App.api.setAccountInfo(new AccountInfoRequest("messaging_has_interacted", isChecked ? "1":"0"), new API.APICallback<AccountInfoResult>() {
					@Override
					public void gotAPI(final AccountInfoResult apiResult) {
						// A success reloads from page 1 so the list reflects the new filter.
						refresh(); // refresh local messages
						Messaging.accountInfoChanged(); // refresh unread icons
					}

					@Override
					public void requestFailed() {

						hideLoading();
						toast("Failed to set message filters!");
						// Set back without this listener, which would send the old value again.
						filterUsersCheck.setOnCheckedChangeListener(null);
						filterUsersCheck.setChecked(!isChecked);
						filterUsersCheck.setOnCheckedChangeListener(listener);
					}
				});
			}
		});

		App.api.getAccountInfo(new API.APICallback<AccountInfoResult>() {
			@Override
			public void gotAPI(final AccountInfoResult apiResult) {
				// The listener is already attached, so a change here also runs onCheckedChanged
				// and writes the same value back to the account.
				filterUsersCheck.setChecked(apiResult.messaging_has_interacted != 0);
			}
			@Override
			public void requestFailed() {
			}
		});

		App.bus.register(this);

		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		App.bus.unregister(this);
	}
	
	@Override
	public void onResume() {

		// Any unread messages force a reload even without a pending flag.
		if (Messaging.getNumUnreadMessages() > 0) {
			requiresRefresh = true;
		}
		if (requiresRefresh) {
			refresh();
			requiresRefresh = false;
		}

		/*
		 * Show message control dialog if woman
		 */
		
		if (Conf.currentUser.gender == Configuration.Gender.WOMAN) {
			// Shown only to accounts whose gender is WOMAN.
			CommonPopups.showDialogOnce(activity, getString(R.string.youre_in_control), getString(R.string.filter_message_explanation), null);
		}

		/*
		 * Finish
		 */

		super.onResume();
	}
	
	/*
	 * Overrides of BaseFragment
	 */

	@Override
	public String getTitle() {
		return this.getString(R.string.messages);
	}
	
	/*
	 * EVENTS
	 * ////////////////////////////////////////////////
	 */

	public void onEvent(final Messaging.IncomingMessage msg) {
		// refresh touches the adapter, so it is moved onto the UI thread; when not resumed, the
		// reload is left for onResume.
		if (isResumed()) {
			runOnUiThread(new Runnable() {
				public void run() {
					refresh();
				}
			});
		}
		else {
			requiresRefresh = true;
		}
	}
	
	/**
	 * Only marks the list stale; the reload waits for the next onResume.
	 */
	public void onEvent(final Event.RefreshInbox action) {
		requiresRefresh = true;
	}
	
	/*
	 * PRIVATE METHODS
	 * ////////////////////////////////////////////////
	 */

	private void deleteThread(final MessageThread other) {
		showPopupLoading();
		// The thread is addressed by the other user's id, and it leaves the local list only after
		// the server confirms.
		App.api.messageThreadAction(other.other.id, API.MessageThreadAction.delete, new API.APICallback<APIResult>() {
			@Override
			public void gotAPI(final APIResult apiResult) {
				hideLoading();
				messages.remove(other);
				threadsAdapter.notifyDataSetChanged();
			}
			@Override
			public void requestFailed() {
				hideLoading();
				toast(R.string.error_deleting_thread);
			}
		});
	}

	/*
	 * REFRESHABLE
	 * ////////////////////////////////////////////////
	 */

	@Override
	public void refresh() {
		refresh(1);
	}
	
	private void refresh(final int page) {
		
		// A call made while a request is in flight is ignored, including page loads from
		// scrolling.
		if (!isRefreshing()) {

			setRefreshing();

			currentPage = page;
			if (currentPage == 1) {
				messages.clear();
				threadsAdapter.notifyDataSetChanged();
				NotificationManager.clearPushedEvents();
			}

			App.api.getInbox(currentPage, new API.APICallback<InboxResult>() {
				@Override
				public void gotAPI(final InboxResult apiResult) {
					// Any successful response clears the unread count and updates the activity's
					// pushed-event display.
					Messaging.clearUnreadMessages();
					activity.updatePushedEvents();
					if (apiResult.messages != null) {
						hideLoading();
						// Paging continues while pages are non-empty, so one extra request
						// returning 0 threads ends it.
						hasNextPage = apiResult.messages.size() > 0;
						messages.addAll(apiResult.messages);
						threadsAdapter.notifyDataSetChanged();
						showEmptyListText(messages.size() == 0, R.string.empty_messages);
					} 
					else {
						// A null list stops paging.
						hasNextPage = false;
					}
					dataLoaded(true);
				}
				@Override
				public void requestFailed() {
					// Paging stays off until a later successful response returns threads.
					hasNextPage = false;
					showEmptyListText(messages.size() == 0, R.string.empty_messages);
					dataLoaded(false);
				}
			});
		}
	}
}
