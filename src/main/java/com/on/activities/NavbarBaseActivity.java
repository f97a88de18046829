package com.on.activities;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.Messaging;
import com.on.android.NotificationManager;
import com.on.android.R;
import com.on.fragments.ActivityFragment;
import com.on.fragments.BaseFragment;
import com.on.fragments.FindFriendsProviderFragment;
import com.on.fragments.GetOnTopFragment;
import com.on.fragments.InboxFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.fragments.PostMediaFragment;
import com.on.fragments.ProfileFragment;
import com.on.fragments.SearchResultsFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.WhosOnFragment;
import com.on.model.BlockType;
import com.on.utils.Event;
import com.on.utils.TwitterUtils;

/**
 * The logged-in screen: a stack of BaseFragments above a tab bar. Each tab starts the stack over
 * with its own fragment, addFragment(fragment) pushes onto it and back pops it. Intent data URIs
 * (here and through onNewIntent, the activity being single-task) are routed on their first path
 * segment to the fragments' loadFromUri handlers.
 */
public class NavbarBaseActivity extends BaseActivity {

	public enum TabType { ON, PROFILE, INBOX, ACTIVITY }

	public static final int POST_PHOTO_REQUEST = 500;
	public static final int PROFILE_PHOTO_REQUEST = 501;
	public static final int MESSAGE_PHOTO_REQUEST = 502;
	/** Extra of a picture taken with nobody waiting for it (the camera button): it goes to posting. */
	public static final String POST_PHOTO = "postPhoto";

	// Links the tab buttons route through, like the ones BaseActivity.startActivity(String) builds.
	private static final String LINK_BASE = "http://links.example/";
	private static final String[] TAB_LINKS = { "on", "user", "messages", "activity" };

	/** TabType ordinal of the tab on show; BaseActivity carries it in the "currentTab" extra. */
	public int currentTab = TabType.ON.ordinal();
	public BaseFragment currentFragment;
	public boolean keyboardShowing = false;

	private View root, navbar;
	private View[] tabButtons;
	private TextView inboxBadge, activityBadge;
	private boolean hasRoot = false;

	// What asked for credits, so it can go on when BuyCreditsActivity returns. The block's
	// runnables are transient and do not survive the trip through the Intent.
	private BlockType pendingBlock;
	private Billing.CreditProduct pendingProduct;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.navbar);

		root = findViewById(R.id.navbar_root);
		navbar = findViewById(R.id.navbar);
		inboxBadge = (TextView) findViewById(R.id.inbox_badge);
		activityBadge = (TextView) findViewById(R.id.activity_badge);
		tabButtons = new View[] { findViewById(R.id.tab_on), findViewById(R.id.tab_profile),
				findViewById(R.id.tab_inbox), findViewById(R.id.tab_activity) };
		for (int i = 0; i < tabButtons.length; i++) {
			final String link = TAB_LINKS[i];
			tabButtons[i].setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					route(Uri.parse(LINK_BASE + link), null);
				}
			});
		}
		findViewById(R.id.camera_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(CameraActivity.class, POST_PHOTO_REQUEST);
			}
		});

		root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// With adjustResize the soft keyboard shrinks the content; a loss of more than a
				// quarter of the window is taken as the keyboard, less as bars.
				int windowHeight = root.getRootView().getHeight();
				boolean showing = windowHeight - root.getHeight() > windowHeight / 4;
				if (showing != keyboardShowing) {
					keyboardShowing = showing;
					App.bus.post(new Event.SoftKeyboardChanged());
				}
			}
		});

		App.bus.register(this);

		requireLogin();
		if (!Conf.isLoggedIn()) {
			finish();
			return;
		}

		if (savedInstanceState != null) {
			// The fragment manager brings the stack back by itself.
			currentTab = savedInstanceState.getInt("currentTab", currentTab);
			hasRoot = true;
		} else {
			// A fragment of an earlier instance must not count as shown; the loadFromUri handlers
			// put a tab underneath when nothing is.
			Conf.currentFragment = null;
			handleIntent(getIntent());
		}
		updateTabs();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		handleIntent(intent);
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Conf.isLoggedIn()) {
			Conf.checkForDialogs(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		updatePushedEvents();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentTab", currentTab);
	}

	@Override
	protected void onDestroy() {
		App.bus.unregister(this);
		if (currentFragment != null && Conf.currentFragment == currentFragment) {
			Conf.currentFragment = null;
		}
		// Closed with the session gone (log out, account deleted, server sign-out): back to the
		// logged-out start, unless a logged-out screen has already come up in its place.
		if (isFinishing() && !Conf.isLoggedIn() && !(Conf.currentActivity instanceof ExternalBaseActivity)) {
			Intent intent = new Intent(this, SplashActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		}
		super.onDestroy();
	}

	private void handleIntent(Intent intent) {
		Uri uri = intent.getData();
		if (uri != null && TwitterUtils.TWITTER_CALLBACK_SCHEME.equalsIgnoreCase(uri.getScheme())) {
			TwitterUtils.getInstance().handleResponse(intent);
			uri = null;
		}

		int tab = intent.getIntExtra("currentTab", -1);
		if (tab >= 0 && tab < TabType.values().length && (!hasRoot || tab != currentTab)) {
			addFragment(tabRoot(TabType.values()[tab]), TabType.values()[tab]);
		}

		if (uri != null && route(uri, intent.getExtras())) {
			return;
		}
		if (!hasRoot) {
			route(Uri.parse(LINK_BASE + TAB_LINKS[TabType.ON.ordinal()]), null);
		}
		if (intent.getBooleanExtra(POST_PHOTO, false) && Conf.getImageData() != null) {
			addFragment(new PostMediaFragment());
		}
	}

	/**
	 * Hands the link to the loadFromUri handler named by its first path segment; false when no
	 * handler takes it.
	 */
	private boolean route(Uri uri, Bundle extras) {
		String first = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0).toLowerCase();
		Boolean handled = null;
		try {
			if (first.equals("user")) {
				handled = ProfileFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("messages")) {
				handled = InboxFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("settings")) {
				handled = SettingsFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("search") || first.equals("search_results")) {
				handled = SearchResultsFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("on")) {
				handled = WhosOnFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("activity")) {
				handled = ActivityFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("get_on_top")) {
				handled = GetOnTopFragment.loadFromUri(this, uri, extras);
			} else if (first.equals("find_friends")) {
				handled = FindFriendsProviderFragment.loadFromUri(this, uri, extras);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		l("route " + uri + ": " + handled);
		return handled != null && handled;
	}

	private BaseFragment tabRoot(TabType tab) {
		switch (tab) {
			case PROFILE:
				return ProfileFragment.newInstance(Conf.getCurrentUser(), null);
			case INBOX:
				return new InboxFragment();
			case ACTIVITY:
				return new ActivityFragment();
			default:
				return new WhosOnFragment();
		}
	}

	/**
	 * Shows the fragment on top of the current tab's stack. With no tab shown yet, the current tab's
	 * own fragment goes underneath, so back has somewhere to return to.
	 */
	public void addFragment(BaseFragment fragment) {
		if (!hasRoot) {
			addFragment(tabRoot(TabType.values()[currentTab]), TabType.values()[currentTab]);
		}
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.fragment_container, fragment)
				.addToBackStack(null)
				.commitAllowingStateLoss();
	}

	/**
	 * Switches to the tab and starts its stack over with the fragment.
	 */
	public void addFragment(BaseFragment fragment, TabType tab) {
		currentTab = tab.ordinal();
		hasRoot = true;
		FragmentManager fm = getSupportFragmentManager();
		fm.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		fm.beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
		updateTabs();
	}

	/**
	 * Closes the fragment on top; closing a tab's own fragment closes the screen.
	 */
	public void popFragment() {
		FragmentManager fm = getSupportFragmentManager();
		if (fm.getBackStackEntryCount() > 0) {
			fm.popBackStack();
		} else {
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (currentFragment != null && currentFragment.handleBackButton()) {
			return;
		}
		popFragment();
	}

	public void fragmentResumed(BaseFragment f) {
		currentFragment = f;
		Conf.currentFragment = f;
		showHeaderBar(f.showHeader);
		navbar.setVisibility(f.showNavbar ? View.VISIBLE : View.GONE);
		String title = f.getTitle();
		if (title != null) {
			setTitle(title);
		}
		supportInvalidateOptionsMenu();
		updateTabs();
	}

	private void updateTabs() {
		for (int i = 0; i < tabButtons.length; i++) {
			tabButtons[i].setSelected(i == currentTab);
			tabButtons[i].setBackgroundColor(i == currentTab ? 0xFF3A6EA5 : Color.TRANSPARENT);
		}
	}

	/**
	 * Shows the unread activity and message counts on their tabs.
	 */
	public void updatePushedEvents() {
		showBadge(activityBadge, NotificationManager.getUnreadActivityCount());
		showBadge(inboxBadge, Messaging.getNumUnreadMessages());
	}

	private void showBadge(TextView badge, int count) {
		if (badge == null) {
			return;
		}
		badge.setText(String.valueOf(count));
		badge.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
	}

	public void onEventMainThread(Event.PushedActivity e) {
		updatePushedEvents();
	}

	public void onEventMainThread(Event.RefreshInbox e) {
		updatePushedEvents();
	}

	public void onEventMainThread(Messaging.IncomingMessage e) {
		updatePushedEvents();
	}

	@Override
	public void showBilling(Billing.CreditProduct product) {
		pendingProduct = product;
		pendingBlock = null;
		super.showBilling(product);
	}

	@Override
	public void showBilling(BlockType block) {
		pendingBlock = block;
		pendingProduct = null;
		super.showBilling(block);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == BUY_CREDITS_REQUEST_ID) {
			BlockType block = pendingBlock;
			Billing.CreditProduct product = pendingProduct;
			pendingBlock = null;
			pendingProduct = null;
			if (resultCode != RESULT_OK) {
				if (block != null) {
					block.failed();
				}
			} else if (block != null) {
				// BuyCreditsActivity has already spent the new credits on the block.
				block.success();
			} else if (product != null && Conf.currentUser != null && Conf.currentUser.credits >= product.price) {
				if (currentFragment instanceof GetOnTopFragment) {
					((GetOnTopFragment) currentFragment).featureImage();
				} else if (currentFragment instanceof MessageThreadFragment && ((MessageThreadFragment) currentFragment).adapter != null) {
					((MessageThreadFragment) currentFragment).adapter.showPriorityPopup();
				}
			}
		} else if (resultCode == RESULT_OK) {
			if (requestCode == PROFILE_PHOTO_REQUEST) {
				uploadProfilePhoto();
			} else if (requestCode == MESSAGE_PHOTO_REQUEST) {
				if (currentFragment instanceof MessageThreadFragment) {
					((MessageThreadFragment) currentFragment).confirmSendPhotoMessage();
				}
			} else if (requestCode == POST_PHOTO_REQUEST && Conf.getImageData() != null) {
				addFragment(new PostMediaFragment());
			}
		}
	}
}
