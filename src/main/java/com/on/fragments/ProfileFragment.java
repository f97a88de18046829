/*
 * Shows a user's profile as a list of topics under a scrolling header, loading topics from the API
 * one page at a time and fading in a compact header once the full one scrolls away. loadFromUri
 * turns a deep-link path into a fragment through newInstance, and onCreate reads those arguments
 * back into the user and an optional topic to pin at the top. refresh(page) fetches one page, adds
 * its topics to the list the adapter shows, and on the first page replaces the user and repaints
 * the headers through populateViews. Bus handlers, registered in onCreate and unregistered in
 * onDestroy, update the view when the current user's details, picture or topics change.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.ListView;

import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.adapters.ProfileTopicsAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.api.API;
import com.on.api.result.ProfileResult;
import com.on.api.result.StatusUpdateResult;
import com.on.model.APIError;
import com.on.model.Media;
import com.on.model.User;
import com.on.model.interfaces.Topic;
import com.on.utils.Event;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class ProfileFragment extends RefreshableBaseFragment {
    private ListView list;
    private ProfileTopicsAdapter adapter;
    /**
     * The list the adapter displays; refresh and the TopicDeleted handler change it in place and
     * then notify the adapter.
     */
    private final ArrayList<Topic> topics = new ArrayList<Topic>();
    /**
     * Last page requested. Page 1 replaces the list and any higher page adds to it.
     */
    private int currentPage = 1;

    private View profileHeader;
    private View miniProfileHeader;
    private View noPhotosHeader;
    private View permissionRequest;
    private View privateProfileHeader;

    private User user;
    /**
     * Topic passed to newInstance. Once a result contains its id, refresh swaps in the fresh copy
     * and keeps it at index 0.
     */
    private Topic clickedTopic;
    /**
     * Stays 0 until the first scroll event with topics measures the header. The mini header only
     * starts toggling on a later scroll event.
     */
    private int profileHeaderHeight = 0;
    /**
     * Set when a page comes back with no topics. It blocks every request past page 1 until a
     * page-1 refresh clears it.
     */
    private boolean endOfList = false;
    /**
     * Becomes true after a first-page result that carries a user. populateViews enables both
     * message buttons only after that.
     */
    private boolean hasLoaded = false;
    private Timer loadItemTimer;
    /**
     * Kept across view recreation so that onCreateView can restore the mini header's visibility.
     */
    private boolean miniProfileShowing = false;

    /**
     * Chooses a branch by the number of path segments. One segment opens the current user's
     * profile in the profile tab. Two segments treat the second as a user id, so a path like /u/42
     * opens user 42. Longer paths whose second segment is media or status read an id from the
     * third segment and open the owner's profile with that item pinned. The method returns true
     * even when nothing opens.
     */
    public static Boolean loadFromUri(final NavbarBaseActivity activity, Uri url, Bundle extras){
        final List<String> params = url.getPathSegments();

        if (params.size() == 1) {
            activity.showPopupLoading();
            UserCache.getUser(Conf.currentUserId, new UserCache.GotUserCB() {
                @Override
                public void gotUser(User user) {
                    activity.hideLoading();
                    activity.addFragment(ProfileFragment.newInstance(user, null), NavbarBaseActivity.TabType.PROFILE);
                }
            });
        } else {
            // The app should never display without the activity tab active
            if (Conf.currentFragment == null) {
                activity.addFragment(new ActivityFragment(),
                        NavbarBaseActivity.TabType.ACTIVITY);
            }
            // Catches a bad number or other failure in the media and status branches and logs it.
            // The two-segment branch has its own catch.
            try{
                if (params.size() == 2) {
                    // an unparsable user id is ignored quietly
                    try {
                        int userId = Integer.parseInt(params.get(1));
                        activity.showPopupLoading();
                        UserCache.getUser(userId, new UserCache.GotUserCB() {
                            @Override
                            public void gotUser(User user) {
                                activity.hideLoading();
                                activity.addFragment(ProfileFragment.newInstance(user, null));
                            }
                        });
                    } catch (Exception ignore) {
                    }

                } else if (params.get(1).equalsIgnoreCase("media")) {
                    // This branch is reached only with three or more segments, so index 2 exists.
                    // A non-numeric id throws before the loading popup shows. A second segment
                    // other than media or status opens nothing.
                    int mediaId = Integer.parseInt(params.get(2));
                    activity.showPopupLoading();
                    MediaCache.get(mediaId, new MediaCache.GotMediaCB() {
                        @Override
                        public void gotMedia(Media media) {
                            activity.hideLoading();
                            // The media item is passed as the topic, so the owner's profile opens
                            // with it pinned first.
                            activity.addFragment(ProfileFragment.newInstance(media.user, media));
                        }
                    });

                } else if (params.get(1).equalsIgnoreCase("status")) {
                    int statusId = Integer.parseInt(params.get(2));
                    activity.showPopupLoading();
                    App.api.getStatusUpdate(statusId, new API.APICallback<StatusUpdateResult>() {
                        @Override
                        public void gotAPI(StatusUpdateResult apiResult) {
                            activity.hideLoading();
                            activity.addFragment(ProfileFragment.newInstance(apiResult.data.user, apiResult.data));
                        }

                        @Override
                        public void requestFailed() {
                            activity.hideLoading();
                        }
                    });
                }
            }
            catch (Exception ex){
                ex.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Both values are stored as fragment arguments, so onCreate can read them back when the
     * fragment is created again. The topic may be null.
     */
    public static ProfileFragment newInstance(User user, Topic topic) {
        ProfileFragment f = new ProfileFragment();

        Bundle args = new Bundle();
        args.putSerializable("user", user);
        args.putSerializable("topic", topic);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null user here makes onResume close the fragment.
        user = (User)getArguments().getSerializable("user");
        clickedTopic = (Topic)getArguments().getSerializable("topic");

        setHasOptionsMenu(true);

        // Any exception from registering is swallowed. The fragment then simply receives no bus
        // events.
        try { App.bus.register(this); } catch (Exception ignore) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.profile, container, false);

        // Inflated without a parent and added as a list header so it scrolls with the topics. It
        // occupies list position 0, which onScroll relies on.
        View header = inflater.inflate(R.layout.profile_list_header, null, false);

        list = (ListView)findViewById(R.id.list);
        // Added here, before onActivityCreated sets the adapter.
        list.addHeaderView(header);

        miniProfileHeader = findViewById(R.id.mini_profile);
        miniProfileHeader.setVisibility(miniProfileShowing ? View.VISIBLE : View.GONE);
        miniProfileHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ProfileDetailsFragment.newInstance(user));
            }
        });

        profileHeader = header.findViewById(R.id.profile_header_full);

        // Set up click listeners for the likes/followers/following profile buttons
        final View likesButton = header.findViewById(R.id.likes_button);
        likesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps do nothing until the user is known and hasPermission is true. The same
                // guard applies to the followers and following buttons.
                if (user != null && user.hasPermission()) {
                    addFragment(UserListFragment.newInstance(user.id, user.like_cnt, UserListFragment.Mode.USER_LIKERS));
                }
            }
        });
        View followersButton = header.findViewById(R.id.followers_button);
        followersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && user.hasPermission()) {
                    addFragment(UserListFragment.newInstance(user.id, UserListFragment.Mode.FOLLOWERS));
                }
            }
        });
        View followingButton = header.findViewById(R.id.following_button);
        followingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (user != null && user.hasPermission()) {
                    addFragment(UserListFragment.newInstance(user.id, UserListFragment.Mode.FOLLOWING));
                }
            }
        });

        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The adapter is null until onActivityCreated, and scroll events while the
                // fragment is not resumed are ignored.
                if (adapter == null || !isResumed()) {
                    return;
                }
                // Uses the adapter's count, so with no topics neither header toggling nor paging
                // happens.
                final int count = adapter.getCount();
                if (count > 0) {
                    int lastVisibleItem = firstVisibleItem + visibleItemCount;
                    if (profileHeaderHeight == 0) {
                        profileHeaderHeight = profileHeader.getHeight();
                    } else if ((miniProfileHeader.getAnimation() == null) && user.id != Conf.currentUserId) {
                        // A first visible item above 0 means the list header at position 0 has
                        // scrolled off.
                        if (firstVisibleItem > 0 && miniProfileHeader.getVisibility() == View.GONE) {
                            showMiniProfile();
                        } else if (firstVisibleItem == 0 && miniProfileHeader.getVisibility() == View.VISIBLE) {
                            hideMiniProfile();
                        }
                    }

                    // lastVisibleItem is one past the last visible row. With a count of 20, a
                    // first item of 15 and 4 visible rows, 19 >= 18, so page currentPage+1 is
                    // requested. refresh drops the call if a request is running or the list has
                    // ended.
                    if (lastVisibleItem >= count - 2) {
                        // request the next page
                        refresh(currentPage + 1);
                    }
                }
            }
        });

        privateProfileHeader = header.findViewById(R.id.private_profile);
        noPhotosHeader = header.findViewById(R.id.no_photos);
        permissionRequest = header.findViewById(R.id.permission_request);
        permissionRequest.findViewById(R.id.approve).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Sent with a dummy callback. The request row is hidden at once, whatever the
                // server answers.
                App.api.setProfilePermission(user.id, API.ProfilePermission.approve, new API.DummyCallback<>());
                permissionRequest.setVisibility(View.GONE);
            }
        });
        permissionRequest.findViewById(R.id.deny).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                App.api.setProfilePermission(user.id, API.ProfilePermission.deny, new API.DummyCallback<>());
                permissionRequest.setVisibility(View.GONE);
            }
        });

        final View bio = profileHeader.findViewById(R.id.profile_bio);
        bio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(ProfileDetailsFragment.newInstance(user));
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Created here because the adapter needs the activity. It wraps the same topics list that
        // refresh fills.
        adapter = new ProfileTopicsAdapter(activity, topics);
        list.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Without a user the screen closes. Otherwise the headers are repainted from the current
        // user object on every resume.
        if (user == null) {
            finish();
        } else {
            populateViews();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (activity.currentFragment == this) { //Useful to figure out if this fragment is visible
            if (user != null) {
                if (user.id == Conf.currentUserId) {
                    inflater.inflate(R.menu.profile_self, menu);
                } else if (!user.isSupportAccount()) {
                    addUserControlOption(user, menu, inflater);
                }
            }
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_account_settings) {
            addFragment(new SettingsFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String getTitle(){
        // Null when there is no user, a fixed string on the current user's own profile, and the
        // user's name otherwise.
        return user == null ? null : user.id == Conf.currentUserId ? getString(R.string.your_profile) : user.name;
    }

    public User getUser(){
        return user;
    }

    public void promptRefresh(){
        // Posted to the UI thread so the dialog can be shown from any thread. Choosing Refresh
        // reloads from page 1.
        runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(activity)
                    .setTitle("Refresh?")
                    .setMessage("Your photo finished uploading, would you like to refresh your profile?")
                    .setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            refresh(1);
                        }
                    })
                    .setNegativeButton("No", null)
                    .create().show();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();

        // Cancels and drops the timer if one is set. Any exception from that is ignored.
        try {
            if (loadItemTimer != null) {
                loadItemTimer.cancel();
                loadItemTimer.purge();
                loadItemTimer = null;
            }
        } catch (Exception ex) {
        }
    }

    @Override
    public void onDestroy() {
        try { App.bus.unregister(this); } catch (Exception ignore) { }
        super.onDestroy();
    }

    ///
    /// BUS LISTENERS
    ///

    public void onEvent(Event.RefreshUserDetails event) {
        // Acts only when this profile belongs to the current user. The new info is copied into
        // both the global user and this fragment's user, the refresh flag is set, and a reload
        // runs only if the view still exists.
        if(event.info != null && Conf.currentUser.id == user.id) {
            Conf.currentUser.info = event.info;
            user.info = event.info;
            requiresRefresh = true;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getView() != null) {
                        refresh();
                    }
                }
            });
        }
    }

    public void onEvent(Event.ProfilePicUpdated event) {
        runOnUiThread(new Runnable() {
            public void run() {
                // Checked on the UI thread. populateViews repaints the header with the new picture
                // without reloading topics.
                if (event.media != null && Conf.currentUser.id == user.id) {
                    user.profile_image = event.media;
                    populateViews();
                }
            }
        });
    }

    public void onEvent(Event.TopicDeleted event) {
        runOnUiThread(new Runnable() {
            public void run() {
                if (event.topic != null && Conf.currentUser.id == user.id) {
                    // Removes the first topic equal to the deleted one, and only on the current
                    // user's own profile.
                    topics.remove(event.topic);
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    ///
    /// REFRESH
    ///

    @Override
    public void refresh() {
        // The public refresh always restarts from page 1.
        refresh(1);
    }

    private void refresh(final int page) {
        // Allows only one request at a time, needs a user, and stops paging past the end. Page 1
        // is allowed whenever nothing is loading.
        if (isRefreshing() || user == null || (page > 1 && endOfList)) {
            return;
        }

        // Set before the request so that the callbacks read the page they asked for.
        currentPage = page;
        setRefreshing();

        // A first-page load starts over: the paging end is cleared, the empty notice is hidden,
        // and the list is emptied.
        if(page == 1) {
            endOfList = false;
            noPhotosHeader.setVisibility(View.GONE);
            topics.clear();
            adapter.notifyDataSetChanged();
        }

        App.api.getUser(user.id, currentPage, new API.APICallback<ProfileResult>() {
            @Override
            public void gotAPI(final ProfileResult apiResult) {
                dataLoaded(true);

                //Move the clicked topic to the top of the list IF it exists!
                if (clickedTopic != null) {
                    // If the page contains the clicked topic's id, the old copy is removed and the
                    // fresh one is put at index 0. The next loop skips that id, so it appears only
                    // once. With clicked id 7 and a page of [5,7,9], the list becomes [7,5,9].
                    for (Topic topic : apiResult.topics) {
                        if (topic.id == clickedTopic.id) {
                            // Replace the old clicked topic with the fresh one from the result
                            topics.remove(clickedTopic);
                            clickedTopic = topic;
                            topics.add(0, clickedTopic);
                        }
                    }
                }

                for (Topic topic : apiResult.topics) {
                    if (clickedTopic == null || topic.id != clickedTopic.id) {
                        topics.add(topic);
                    }
                }

                adapter.notifyDataSetChanged();

                // The user is replaced only from page 1. The menu is rebuilt because its items
                // depend on whose profile this is.
                if (apiResult.user != null && page == 1){
                    user = apiResult.user;
                    hasLoaded = true;
                    populateViews();
                    activity.supportInvalidateOptionsMenu();
                }

                // endOfList stays true when a page is empty or has no topics. For example, an
                // empty page 3 stops any request for page 4. An empty page 1 also shows the
                // no-photos header when the user has permission.
                endOfList = true;
                if (apiResult.topics != null && apiResult.topics.size() > 0) {
                    endOfList = false;
                } else if (currentPage == 1 && user.hasPermission()) {
                    noPhotosHeader.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public boolean apiError(List<APIError> errors) {
                if (errors != null && errors.size() > 0) {
                    for (APIError e : errors) {
                        // A DISABLED error shows a message and closes the profile.
                        if ("DISABLED".equalsIgnoreCase(e.type)) {
                            toast(R.string.that_user_is_disabled);
                            finish();
                        }
                    }
                }
                return true;
            }

            @Override
            public void requestFailed(){
                dataLoaded(false);
                // A failed first page shows the no-photos header in place of topics.
                if (currentPage == 1) {
                    noPhotosHeader.setVisibility(View.VISIBLE);
                }
            }
        });

    }

    private void populateViews() {
        // Tapping the picture opens the camera only on the user's own profile, with request code
        // PROFILE_PHOTO_REQUEST.
        if (user != null && user.id == Conf.currentUserId) {
            View profilePic = profileHeader.findViewById(R.id.profile_pic);
            profilePic.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    activity.startActivityForResult(CameraActivity.class, NavbarBaseActivity.PROFILE_PHOTO_REQUEST);
                }
            });
        }

        // Both calls receive both headers, so the full and mini headers are filled from the same
        // user.
        user.populateProfile(activity, profileHeader, miniProfileHeader);
        user.populateUserMiniProfile(activity, profileHeader, miniProfileHeader);
        // The private notice shows when the viewer lacks permission. The approve/deny row follows
        // the user's pending-request flag.
        privateProfileHeader.setVisibility(user.hasPermission() ? View.GONE : View.VISIBLE);
        permissionRequest.setVisibility(user.permission_profile_request ? View.VISIBLE : View.GONE);
        // Message buttons stay disabled until a first page with a user has loaded.
        profileHeader.findViewById(R.id.message).setEnabled(hasLoaded);
        miniProfileHeader.findViewById(R.id.mini_message).setEnabled(hasLoaded);
    }

    private void showMiniProfile() {
        miniProfileShowing = true;
        // Fades in over 300 ms. The view is made visible at once so the fade can be seen.
        AlphaAnimation fade = new AlphaAnimation(0, 1);
        fade.setDuration(300);
        miniProfileHeader.startAnimation(fade);
        miniProfileHeader.setVisibility(View.VISIBLE);
    }

    private void hideMiniProfile() {
        miniProfileShowing = false;
        // Fades out over 300 ms. GONE is set only when the animation ends, so the header stays on
        // screen during the fade.
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(300);
        fade.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation arg0) { }
            @Override public void onAnimationRepeat(Animation arg0) { }
            @Override public void onAnimationEnd(Animation arg0) {
                miniProfileHeader.setVisibility(View.GONE);
            }
        });
        miniProfileHeader.startAnimation(fade);
    }

}
