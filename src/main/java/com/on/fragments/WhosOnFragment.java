/*
 * Shows a home feed in one of six modes: a staggered media grid fed by a MasonryProvider, or, for
 * STATUS_UPDATES, a list fed by a StatusUpdateProvider, with only one of the two visible at a
 * time. The mode comes from the fragment arguments, which newInstance sets and loadFromUri uses
 * for links, and can be switched from the action bar dropdown built by getSectionAdapter. refresh
 * clears both adapters, picks an endpoint from the mode and hands the result to the matching
 * provider, while the scroll listeners ask the providers for further pages near the end. Views are
 * built in onCreateView and adapters attached in onActivityCreated before onResume may call
 * refresh, which depends on both.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.etsy.android.grid.StaggeredGridView;
import com.on.activities.NavbarBaseActivity;
import com.on.activities.TutorialActivity;
import com.on.adapters.MasonryAdapter;
import com.on.adapters.StatusUpdateAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.TopicListResult;
import com.on.providers.MasonryProvider;
import com.on.providers.StatusUpdateProvider;
import com.on.utils.Event;
import com.on.utils.UserPrefs;
import com.on.view.FeaturedUsersView;

import java.util.List;
import java.util.Locale;

public class WhosOnFragment extends RefreshableBaseFragment {
    /**
     * Declaration order matches the order of rows added in getSectionAdapter, so mode.ordinal() in
     * getTitle selects the matching dropdown row; the lower-cased names also form the media
     * endpoint path and are what loadFromUri parses.
     */
    private enum Mode { NEAR, ONLINE, WORLD, POPULAR, FOLLOWING, STATUS_UPDATES };
    private Mode mode = Mode.NEAR;

    private StaggeredGridView masonry;
    private View filterExplain;
    private TextView filterText;
    /**
     * Last filter description returned by the API, kept on the fragment so a recreated view can
     * rebuild the filter header in onCreateView.
     */
    private String filterTextString;

    /**
     * Static, so shared by every instance in the process: the swipe game in onResume is offered
     * only on the first resume of any instance, not once per fragment.
     */
    private static boolean firstLoad = true;

    /**
     * Compared against REFRESH_INTERVAL in onResume and saved across recreation in
     * onSaveInstanceState; zero forces a load on the first resume.
     */
    private long lastRefresh = 0; // track the last time we refreshed
    private static final int REFRESH_INTERVAL = 10 * 60 * 1000; // 10 minutes

    private MasonryAdapter masonryAdapter;
    /**
     * Providers are created with the fragment and outlive view recreation, while the adapters
     * wrapping them are rebuilt in onActivityCreated.
     */
    private final MasonryProvider masonryProvider = new MasonryProvider();

    private final FeaturedUsersView.FeaturedUsersProvider featuredProvider = new FeaturedUsersView.FeaturedUsersProvider();
    private FeaturedUsersView featuredUsers;
    private View notFollowingView;

    private ListView statusList;
    private StatusUpdateAdapter statusAdapter;
    private final StatusUpdateProvider statusProvider = new StatusUpdateProvider();

    /**
     * Built once in onCreate and handed to the action bar each time getTitle runs.
     */
    private SpinnerAdapter titleAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        Bundle args = getArguments();
        if (args != null) {
            // getSerializable yields null when the key is absent, which the next line turns into
            // NEAR.
            mode = (Mode) args.getSerializable("mode");
        }

        if (mode == null) mode = Mode.NEAR;

        titleAdapter = getSectionAdapter();

        try {
            // Registration lets onEvent receive WhosOnRefresh events; any exception is ignored,
            // and onDestroy unregisters the same way.
            App.bus.register(this);
        } catch (Exception ignore) {}
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // update header view
        View statusUpdateHeader = inflater.inflate(R.layout.status_update_header, null);
        statusUpdateHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.addFragment(new PostStatusFragment());
            }
        });

        // make featured users header
        View header = inflater.inflate(R.layout.featured_users_filmstrip, null);
        featuredUsers = new FeaturedUsersView(this, header);
        // Featured users are loaded once when the view is built; later reloads go through
        // featuredProvider.refresh inside refresh.
        featuredProvider.load(featuredUsers);

        // creates a header that explains the meaning of the filter
        filterExplain = inflater.inflate(R.layout.search_edit_header, null);
        filterText = (TextView) filterExplain.findViewById(R.id.search_text);
        filterExplain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(new WhosOnSettingsFragment());
                requiresRefresh = true; // when they come back we need to refresh
            }
        });

        // creates a header telling the user to invite
        notFollowingView = inflater.inflate(R.layout.not_following_anyone, null);
        notFollowingView.findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addFragment(FindFriendsProviderFragment.newInstance(true));
                requiresRefresh = true; // when they come back we need to refresh
            }
        });

        view = inflater.inflate(R.layout.whos_on, container, false);
        masonry = (StaggeredGridView) view.findViewById(R.id.masonry);
        // Headers must be added before the adapter is set in onActivityCreated.
        masonry.addHeaderView(header);

        statusList = (ListView)view.findViewById(R.id.list);
        statusList.addHeaderView(statusUpdateHeader);

        // show the tutorial as needed
        SharedPreferences prefs = Conf.getGlobalPrefs();
        // At most one tutorial per view creation: the get-started one first, the swipe game intro
        // on a later visit. Each flag is written before showing, so each tutorial appears only
        // once.
        if (!prefs.getBoolean("getstarted_tutorial", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("getstarted_tutorial", true);
            editor.apply();
            TutorialActivity.show(R.layout.tutorial_getstarted);
        } else if (!prefs.getBoolean("swipe_game_tutorial", false)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("swipe_game_tutorial", true);
            editor.apply();
            TutorialActivity.show(R.layout.tutorial_swipe_game_intro);
        }

        // hint at double tap to like past the 9th time the user has viewed the screen
        int numOpens = UserPrefs.getInt("whos_on_count", 0);
        UserPrefs.putInt("whos_on_count", numOpens + 1);

        if (numOpens > 8 && !UserPrefs.getBool("double-tap-tip", false)) {
            UserPrefs.putBool("double-tap-tip", true);

            View v = inflater.inflate(R.layout.double_tap_to_like, null);
            final Dialog d = new AlertDialog.Builder(activity).setView(v).create();
            d.show();

            v.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    d.dismiss();
                }
            });
        }

        // Restoring the timestamp keeps a rotation or recreation from forcing a reload that
        // onResume would otherwise start.
        if (savedInstanceState != null) {
            lastRefresh = savedInstanceState.getLong("lastRefresh", 0);
        }

        // The same visibility rule is reapplied in refresh when the mode changes.
        masonry.setVisibility(mode == Mode.STATUS_UPDATES ? View.GONE : View.VISIBLE);
        statusList.setVisibility(mode == Mode.STATUS_UPDATES ? View.VISIBLE : View.GONE);

        // set the listeners
        masonry.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                SwipeRefreshLayout swipeLayout = getSwipeRefreshLayout();
                if (swipeLayout != null) {
                    // The first child's top goes negative once it scrolls partly off screen, so
                    // pull-to-refresh is enabled only when row zero is fully at the top; an empty
                    // grid counts as at the top.
                    int topRowVerticalPosition = (masonry.getChildCount() == 0) ? 0 : masonry.getChildAt(0).getTop();
                    swipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }

                // infinite scrolling
                int lastInScreen = firstVisibleItem + visibleItemCount;
                // Asks for the next page once the visible range ends within five items of the
                // total: with 30 items and rows 20 to 25 on screen, 20 + 6 = 26 > 25 triggers.
                // onScroll fires repeatedly, so loadMore may be called many times; only a true
                // result shows the spinner.
                if ((lastInScreen > totalItemCount - 5) && totalItemCount > 0) {
                    if (masonryProvider.loadMore()) {
                        setRefreshing();
                    }
                }
            }
        });

        // Mirrors the grid listener for the status list, which is visible only in STATUS_UPDATES
        // mode.
        statusList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                SwipeRefreshLayout swipeLayout = getSwipeRefreshLayout();
                if (swipeLayout != null) {
                    int topRowVerticalPosition = (statusList.getChildCount() == 0) ? 0 : statusList.getChildAt(0).getTop();
                    swipeLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
                }

                // infinite scrolling
                int lastInScreen = firstVisibleItem + visibleItemCount;
                if ((lastInScreen > totalItemCount - 5) && totalItemCount > 0) {
                    if (statusProvider.loadMore()) {
                        setRefreshing();
                    }
                }
            }
        });

        // A freshly inflated grid has no filter header, so the saved string is applied again.
        populateFilterText(filterTextString);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Adapters are bound here using getActivity(), after onCreateView has created the grid and
        // list they attach to.
        masonryAdapter = new MasonryAdapter(getActivity(), masonryProvider);
        masonry.setAdapter(masonryAdapter);

        statusAdapter = new StatusUpdateAdapter(getActivity(), statusProvider);
        statusList.setAdapter(statusAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads once more than ten minutes have passed: a refresh at time T is repeated only on
        // a resume after T + 600000 ms.
        if (lastRefresh < System.currentTimeMillis() - REFRESH_INTERVAL) {
            refresh();
        }

        // show the swipe game
        if (firstLoad && Conf.currentUser != null && Conf.currentUser.id % 4 < 2) {
            addFragment(new SwipeGameFragment());
        }

        firstLoad = false;
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Read back in onCreateView so the refresh interval survives recreation.
        out.putLong("lastRefresh", lastRefresh);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            App.bus.unregister(this);
        } catch (Exception ignore) {}
    }

    // action bar
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Items are inflated only while this fragment is the activity's current one, so the search
        // and swipe game actions appear only in front.
        if (activity.currentFragment == this) {
            inflater.inflate(R.menu.whos_on, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Defaults to true so the two handled items report consumption; any other item defers to
        // the base class.
        boolean handled = true;
        if (item.getItemId() == R.id.action_search) {
            addFragment(new AdvancedSearchSettingsFragment());
        } else if (item.getItemId() == R.id.action_swipe_game) {
            addFragment(new SwipeGameFragment());
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void onEvent(Event.WhosOnRefresh event) {
        // refresh touches views, so it is posted to the UI thread; when not resumed, the flag
        // defers the reload.
        if (isResumed()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh();
                }
            });
        } else {
            requiresRefresh = true; // refresh when resumed
        }
    }

    /**
     * A path of exactly two segments takes the second as the mode name, upper-cased, so a second
     * segment "popular" gives POPULAR; any other segment count or an unknown name leaves NEAR. The
     * method returns true in every case.
     */
    public static Boolean loadFromUri(NavbarBaseActivity activity, Uri url, Bundle extras) {
        List<String> params = url.getPathSegments();
        Mode mode = Mode.NEAR;

        if (params.size() == 2) {
            try {
                mode = Mode.valueOf(params.get(1).toUpperCase());
            } catch (Exception ignore) {}
        }

        activity.addFragment(newInstance(mode), NavbarBaseActivity.TabType.ON);
        return true;
    }

    public static WhosOnFragment newInstance(Mode mode) {
        WhosOnFragment f = new WhosOnFragment();
        Bundle args = new Bundle();
        args.putSerializable("mode", mode);
        f.setArguments(args);
        return f;
    }

    @Override
    public String getTitle() {
        // Replaces the title with a dropdown whose selected row is the current mode.
        activity.setTitleDropdown(titleAdapter, mode.ordinal(), new ActionBar.OnNavigationListener() {
            @Override
            public boolean onNavigationItemSelected(int position, long itemId) {
                PopupMenuItem item = (PopupMenuItem) titleAdapter.getItem(position);
                // Selecting the row already shown does nothing; a change reloads. If a load is in
                // flight that refresh call is dropped, and the pending callback reloads because
                // its captured mode no longer matches.
                if (item.mode != mode) {
                    mode = item.mode;
                    lastDataLoaded = 0; // so we can reload early
                    refresh();
                }
                return true;
            }
        });
        return null;
    }

    @Override
    public void refresh() {
        if (isRefreshing()) return;
        // The timestamp is taken before the request, so a failed load also counts toward the
        // interval. Calls made while a load is in flight are dropped by the check above; a mode
        // picked meanwhile is loaded when that load (or a later page of it) ends.
        lastRefresh = System.currentTimeMillis();
        final Mode loading = mode;

        // Both adapters are cleared whichever mode loads, so leftovers from the other view never
        // show after a switch.
        masonryAdapter.clear();
        statusAdapter.clear();

        masonry.setVisibility(mode == Mode.STATUS_UPDATES ? View.GONE : View.VISIBLE);
        statusList.setVisibility(mode == Mode.STATUS_UPDATES ? View.VISIBLE : View.GONE);

        if (mode == Mode.STATUS_UPDATES) {
            setRefreshing();
            // Location is sent as decimal strings, or empty strings when no fix is known.
            App.api.getStatusEndpoint("home/statuses?likers=5&comment_limit=5&limit=25",
                    Conf.geoLocation != null ? ("" + Conf.geoLocation.getLatitude()) : "",
                    Conf.geoLocation != null ? ("" + Conf.geoLocation.getLongitude()) : "",
                    new API.APICallback<TopicListResult>() {
                        public void gotAPI(TopicListResult apiResult) {
                            l("done loading " + apiResult.data.size());
                            statusProvider.loadFromApi(apiResult, this);
                            statusAdapter.notifyDataSetChanged();
                            l("provider: " + statusProvider.getSize());
                            dataLoaded(true);
                            if (loading != mode) refresh();
                        }

                        public void requestFailed() {
                            dataLoaded(false);
                            if (loading != mode) refresh();
                        }
                    });
        } else {
            featuredProvider.refresh(featuredUsers);
            // Removed on every reload so it is added at most once and disappears when the mode or
            // follow count changes.
            masonry.removeHeaderView(notFollowingView);

            // With FOLLOWING and nobody followed there is nothing to fetch: the invite header
            // replaces the filter header and the load is reported as failed without any request.
            if (mode == Mode.FOLLOWING && Conf.currentUser.following_cnt == 0) {
                masonry.addHeaderView(notFollowingView);
                populateFilterText(null);
                dataLoaded(false);
            } else {
                setRefreshing();
                // Locale.ROOT keeps the path independent of the device locale, so ONLINE always
                // becomes home/online.
                App.api.getMediaEndpoint("home/" + mode.toString().toLowerCase(Locale.ROOT),
                        Conf.geoLocation != null ? ("" + Conf.geoLocation.getLatitude()) : "",
                        Conf.geoLocation != null ? ("" + Conf.geoLocation.getLongitude()) : "",
                        new API.APICallback<TopicListResult>() {
                            public void gotAPI(TopicListResult apiResult) {
                                masonryProvider.loadFromApi(apiResult, this);
                                masonryAdapter.notifyDataSetChanged();
                                // An empty or null description removes the filter header.
                                populateFilterText(apiResult.showing);
                                dataLoaded(true);
                                if (loading != mode) refresh();
                            }

                            public void requestFailed() {
                                dataLoaded(false);
                                if (loading != mode) refresh();
                            }
                        });
            }
        }
    }


    private void populateFilterText(String showingText) {
        filterTextString = showingText;
        // Removing first keeps the header from being added twice when this runs on each load.
        masonry.removeHeaderView(filterExplain);
        if (showingText != null && showingText.length() > 0) {
            masonry.addHeaderView(filterExplain);
            filterText.setText(showingText);
        }
    }


    /**
     * Built in onCreate, so it needs the fragment attached for activity and getString. getView
     * draws the collapsed action bar title with the mode icon on the left and a dropdown arrow on
     * the right; getDropDownView draws the open list rows.
     */
    public BaseAdapter getSectionAdapter() {
        ArrayAdapter<PopupMenuItem> adapter = new ArrayAdapter<PopupMenuItem>(activity, R.layout.header_bar_dropdown_cell, R.id.title) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                PopupMenuItem item = getItem(position);
                TextView tv = (TextView) convertView;
                if (tv == null) tv = (TextView) View.inflate(activity, R.layout.header_bar_title_cell, null);
                tv.setText(item.toString());
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, R.drawable.whoson_dropdown, 0);
                return tv;
            }

            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                // super.getView inflates header_bar_dropdown_cell and sets the title text from
                // toString; only the icon and its padding are added here.
                View v = super.getView(position, convertView, parent);
                TextView tv = (TextView) v.findViewById(R.id.title);
                PopupMenuItem item = getItem(position);
                tv.setCompoundDrawablesWithIntrinsicBounds(item.icon, 0, 0, 0);
                tv.setCompoundDrawablePadding(pixels(20));
                return v;
            }
        };

        adapter.add(new PopupMenuItem(getString(R.string.near_me), R.drawable.whoson_nearme, Mode.NEAR));
        adapter.add(new PopupMenuItem(getString(R.string.online_now), R.drawable.whoson_onlinenow, Mode.ONLINE));
        adapter.add(new PopupMenuItem(getString(R.string.worldwide), R.drawable.whoson_worldwide, Mode.WORLD));
        adapter.add(new PopupMenuItem(getString(R.string.popular), R.drawable.whoson_popular, Mode.POPULAR));
        adapter.add(new PopupMenuItem(getString(R.string.following), R.drawable.whoson_following, Mode.FOLLOWING));
        adapter.add(new PopupMenuItem(getString(R.string.status_updates), R.drawable.whoson_status, Mode.STATUS_UPDATES));

        return adapter;
    }

    /**
     * One dropdown row: text is the label, icon a drawable resource, mode the feed it selects.
     */
    public static class PopupMenuItem {
        public final String text;
        public final int icon;
        public final Mode mode;

        /**
         * icon is taken as an Integer and unboxed into the int field.
         */
        public PopupMenuItem(String text, Integer icon, Mode mode) {
            this.text = text;
            this.icon = icon;
            this.mode = mode;
        }

        @Override
        public String toString() {
            // ArrayAdapter labels rows with toString, so this supplies the visible title.
            return text;
        }
    }
}
