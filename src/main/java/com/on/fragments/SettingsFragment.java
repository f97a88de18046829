/*
 * Builds the settings screen as a sectioned list of labelled actions and opens it from a deep
 * link. loadFromUri adds a SettingsFragment, with an EditProfileFragment on top when the second
 * path segment is "profile". When no fragment is current, it first fetches the current user and
 * places their ProfileFragment beneath the settings on the profile tab. onResume rebuilds the five
 * shown sections on every run, and a tap runs that row's Runnable. Each SettingsAction pairs a
 * title with either its own Runnable or a fragment class created on demand.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.on.activities.BuyCreditsActivity;
import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.activities.SplashActivity;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.api.API;
import com.on.api.result.DeleteAccountResult;
import com.on.model.BlockType;
import com.on.model.User;
import com.on.utils.SeparatedListAdapter;

import java.util.List;

public class SettingsFragment extends BaseFragment {

    /**
     * Returns true even while the user fetch is still pending; e.g. a path /settings/profile gives
     * the segments settings and profile, so profile is true.
     */
    public static Boolean loadFromUri(final NavbarBaseActivity activity, Uri url, Bundle extras) {
       List<String> params = url.getPathSegments();

       final boolean profile = (params.size() > 1 && params.get(1).equalsIgnoreCase("profile"));

       // With no fragment on screen, the profile is added first so it sits beneath the settings;
       // the loading popup covers the user fetch.
       if (Conf.currentFragment == null) {
		   activity.showPopupLoading();
		   UserCache.getUser(Conf.currentUserId, new UserCache.GotUserCB() {

					@Override
					public void gotUser(User user) {
					    activity.hideLoading();
						activity.addFragment(ProfileFragment.newInstance(user, null), NavbarBaseActivity.TabType.PROFILE);
						activity.addFragment(new SettingsFragment());
                        if (profile) {
                            activity.addFragment(new EditProfileFragment());
                        }
					}
				});
		}
		else {
		    activity.addFragment(new SettingsFragment());
           if (profile) {
               activity.addFragment(new EditProfileFragment());
           }
		}
       
       return true;
    }

	/**
	 * One row of the list; the section adapters return these as items so the click handler can run
	 * the action.
	 */
	private class SettingsAction {
		public String title;
		public Runnable action;

		public SettingsAction(String title, Runnable action) {
			this.title = title;
			this.action = action;
		}

		/**
		 * The class is created by reflection, so it needs an accessible no-argument constructor;
		 * if creation throws, the tap does nothing.
		 */
		public SettingsAction(String title,
				final Class<? extends BaseFragment> cls) {
			this.title = title;
			this.action = new Runnable() {

				@Override
				public void run() {
					try {
						BaseFragment frag = cls.newInstance();
						addFragment(frag);
					} catch (Exception e) {
						return;
					}
				}
			};
		}
	}

	private SeparatedListAdapter adapter;
	private ListView list;

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings, container, false);
		list = (ListView) findViewById(R.id.list);
		return view;
	}

	public String getTitle() {
		return getString(R.string.settings);
	}
 
	public void onResume() {
		super.onResume();

		// The order of entries in each array is the order of rows in its section.
		SettingsAction[] accountItems = {
				new SettingsAction(getString(R.string.my_likes),
						MyLikesFragment.class),
            new SettingsAction(getString(R.string.visitors), new Runnable() {
                @Override
                public void run() {
                    // When the account info carries a visitor block, the block is shown first.
                    // Only its success clears the block and opens the visitors list; otherwise the
                    // list opens at once.
                    if (Conf.currentUserAccountInfo != null && Conf.currentUserAccountInfo.visitor_block != null) {
                        BlockType block = Conf.currentUserAccountInfo.visitor_block;
                        block.successRunnable = new Runnable() {
                            @Override
                            public void run() {
                                Conf.currentUserAccountInfo.visitor_block = null;
                                addFragment(UserListFragment.newInstance(Conf.currentUserId, UserListFragment.Mode.VISITORS));
                            }
                        };
                        block.show(activity);
                    }
                    else {
                        addFragment(UserListFragment.newInstance(Conf.currentUserId, UserListFragment.Mode.VISITORS));
                    }
                }
            }),
				new SettingsAction(getString(R.string.edit_profile),
						EditProfileFragment.class),
				new SettingsAction(getString(R.string.change_profile_photo),
						new Runnable() {
							@Override
							public void run() {
								activity.startActivityForResult(
										CameraActivity.class,
										NavbarBaseActivity.PROFILE_PHOTO_REQUEST);
							}
						}),
						new SettingsAction(getString(R.string.find_friends),
					            new Runnable() {
					        @Override
					        public void run() {
					            addFragment(FindFriendsProviderFragment.newInstance(true));
					        }
					    }) };
		// The label reads Conf.currentUser.credits each time onResume runs, not when the row is
		// tapped.
		SettingsAction[] premiumItems = {
				new SettingsAction(getString(R.string.number_credits_add_more,
						Conf.currentUser.credits), new Runnable() {

					@Override
					public void run() {
						startActivity(new Intent(activity,
								BuyCreditsActivity.class));
					}
				}) };
		SettingsAction[] preferenceItems = {
				new SettingsAction(getString(R.string.search_and_chat_filters),
						WhosOnSettingsFragment.class),
				new SettingsAction(getString(R.string.sharing_settings),
						SharingSettingsFragment.class),
				new SettingsAction(getString(R.string.private_profile),
						PrivateProfileFragment.class),
				new SettingsAction(getString(R.string.stealth_mode),
						new Runnable() {
							@Override
							public void run() {
								addFragment(new StealthModeFragment());
							}
						}) };
		SettingsAction[] systemItems = {
				new SettingsAction(getString(R.string.push_notifications),
						PushNotificationsFragment.class),
				new SettingsAction(getString(R.string.log_out),
						new Runnable() {

							@Override
							public void run() {
								new AlertDialog.Builder(activity)
										.setTitle(
												getString(R.string.sign_out_of_on))
										.setPositiveButton(
												getString(R.string.sign_out),
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface arg0,
															int arg1) {
														// After logout the splash screen is started from the
														// application context, which requires
														// FLAG_ACTIVITY_NEW_TASK because that context is not
														// an activity.
														Conf.logout(activity);
														activity.finish();
														Intent intent = new Intent(
																Conf.appContext,
																SplashActivity.class);
														intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
														Conf.appContext
																.startActivity(intent);
													}
												})
										.setNegativeButton(
												getString(R.string.cancel),
												null).create().show();
							}
						}) };
		SettingsAction[] generalItems = {
				new SettingsAction(getString(R.string.about),
						AboutFragment.class),
				new SettingsAction(getString(R.string.help),
						WebFragment.class),
				new SettingsAction(getString(R.string.feedback),
						FeedbackFragment.class),
				new SettingsAction(getString(R.string.delete_account),
						new Runnable() {

							@Override
							public void run() {
								View view = View.inflate(
										activity,
										R.layout.delete_account_dialog,
										null);
								final EditText passEntry = (EditText) view
										.findViewById(R.id.password);
								// The dialog is created before the delete button's listener is
								// attached, so the success callback can dismiss it.
								final AlertDialog dialog = new AlertDialog.Builder(activity).setView(
										view).create();
								view.findViewById(R.id.delete).setOnClickListener(
										new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												String password = passEntry.getText().toString();
												// The password is sent exactly as typed. On failure
												// only the loading popup is removed, so the dialog
												// stays open for another try.
												showPopupLoading();
												App.api.delAccount(password,
														new API.APICallback<DeleteAccountResult>() {

															@Override
															public void gotAPI(DeleteAccountResult apiResult) {
																hideLoading();
																toast("Account deleted!");
																Conf.logout(activity);
																
																
																// A non-empty url in the response is opened in a
																// browser before the dialog closes and the activity
																// finishes.
																if (apiResult.url != null && apiResult.url.length() > 0) {
																	Intent browserIntent = new Intent(
                    														Intent.ACTION_VIEW,
																	 	    Uri.parse(apiResult.url));
																	 startActivity(browserIntent);
																}
																
																dialog.dismiss();
																activity.finish();
															}

															@Override
															public void requestFailed() {
																hideLoading();
															}

														});
											}
										});

								dialog.show();
							}
						})
				};

		SettingsAction[] debugStuff = {new SettingsAction("Crash Me", new Runnable() {

            @Override
            public void run() {
                String test = "something";
                if (test.split("t")[100] == "s") {
                    
                }
            }
        })};
		
		// Sections appear in the order they are added below, each under a header built from
		// account_row_header.
		adapter = new SeparatedListAdapter(activity, R.layout.account_row_header);
		
		adapter.addSection(getString(R.string.my_account), new AccountListAdapter(activity,
				accountItems));
		adapter.addSection(getString(R.string.on_premium),
				new AccountListAdapter(activity, premiumItems));
		adapter.addSection(getString(R.string.preferences),
				new AccountListAdapter(activity, preferenceItems));
		adapter.addSection(getString(R.string.system), new AccountListAdapter(activity,
				systemItems));
		adapter.addSection(getString(R.string.general), new AccountListAdapter(activity,
				generalItems));
		
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				Object item = list.getItemAtPosition(position);
				// Only SettingsAction items run; any other item returned for the position is
				// ignored.
				if (item != null && item instanceof SettingsAction) {
					((SettingsAction) item).action.run();
				}
			}

		});
	}

	/**
	 * Adapter for one section, rendering each SettingsAction's title in an account_row.
	 */
	private class AccountListAdapter extends BaseAdapter {

		private Context context;
		private SettingsAction[] items;

		public AccountListAdapter(Context context, SettingsAction[] items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public int getCount() {
			// A null array is treated as an empty section.
			return items == null ? 0 : items.length;
		}

		@Override
		public SettingsAction getItem(int position) {
			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled row when the list supplies one and inflates a new row otherwise.
			View row = convertView;

			if (row == null) {
				row = View.inflate(context, R.layout.account_row, null);
			}
			SettingsAction item = getItem(position);
			((TextView) row.findViewById(R.id.title)).setText(item.title);
			// Hides the underline on the section's last row; e.g. with 4 items, only position 3
			// has none.
			row.findViewById(R.id.underline).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);
			return row;
		}

	}

}
