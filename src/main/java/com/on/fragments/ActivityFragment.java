/*
 * Shows the user's activity feed as a paged list, with a header row for recent visitors.
 * refresh(int) asks the API for one page at a time and appends the results to the events list,
 * which the adapter also displays. Page 1 also clears the list, fetches visitor data and caches it
 * in visitorApiResult for the header. Scrolling near the end loads the next page, and
 * pushed-activity bus events trigger a reload while the fragment is resumed. The isRefreshing()
 * guard lets only one load start at a time.
 */
package com.on.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.on.activities.NavbarBaseActivity;
import com.on.adapters.ActivityAdapter;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.NotificationManager;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.ActivityResult;
import com.on.api.result.NewVisitorsResult;
import com.on.model.GenericActivity;
import com.on.model.User;
import com.on.utils.Event;
import com.on.view.AsyncImageView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class ActivityFragment extends RefreshableBaseFragment {
    private TextView newVisitorsText ;
    private LinearLayout newVisitorsPics ;
    private View newVisitorsHeader ;

    private ListView list ;

    /**
     * Shared with activityAdapter, so every change here must be followed by
     * notifyDataSetChanged(). Page 1 empties it and later pages append to it.
     */
    private ArrayList<GenericActivity> events = new ArrayList<GenericActivity>() ;
    private ActivityAdapter activityAdapter ;

    private NewVisitorsResult visitorApiResult ;

    /**
     * Set from each page's result. The scroll listener reads it to decide whether to ask for
     * currentPage + 1.
     */
    private boolean hasNextPage = false ;
    private int currentPage = 1 ;

    /**
     * Opens a new activity feed in the ACTIVITY tab, ignoring the url and extras, and always
     * reports the uri as handled.
     */
    public static Boolean loadFromUri(NavbarBaseActivity activity, Uri url, Bundle extras) {
        activity.addFragment(new ActivityFragment(), NavbarBaseActivity.TabType.ACTIVITY) ;

        return true ;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Registration exceptions are ignored. onDestroy() unregisters the fragment again.
        try {
            App.bus.register(this);
        } catch (Exception e) { }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.activity, container, false);

        // Inflated with no parent because the ListView attaches it as a header. This also makes
        // list position 0 the header, whose item is null.
        newVisitorsHeader = View.inflate(activity, R.layout.activity_visitors_header, null);
        newVisitorsText = (TextView) newVisitorsHeader.findViewById(R.id.new_visitors_text) ;
        newVisitorsPics = (LinearLayout) newVisitorsHeader.findViewById(R.id.new_visitors_pics) ;

        list = (ListView) findViewById(R.id.list) ;
        // The header is added here, before the adapter is set in onActivityCreated().
        list.addHeaderView(newVisitorsHeader) ;
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleCount, int totalCount) {
                SwipeRefreshLayout swipeLayout = getSwipeRefreshLayout();
                if (swipeLayout != null) {
                    // Pull-to-refresh is allowed only when the first row is fully at the top. For
                    // example, if firstVisibleItem is 0 but that child's top is -20, the swipe
                    // layout is disabled so a scroll gesture isn't read as a refresh.
                    int topOffset = (list.getChildCount() == 0) ? 0 : list.getChildAt(0).getTop();
                    swipeLayout.setEnabled((firstVisibleItem == 0) && (topOffset >= 0));
                }

                // Prefetches when within five rows of the end. For example, with totalCount 30
                // (header included), firstVisibleItem 20 and visibleCount 6, 26 >= 25 triggers
                // page currentPage + 1. Repeated scroll calls are dropped by the isRefreshing()
                // guard in refresh(int).
                if (hasNextPage && (totalCount > 0) && ((firstVisibleItem + visibleCount) >= (totalCount - 5))) {
                    refresh(currentPage + 1);
                }
            }
        }) ;
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                GenericActivity event = (GenericActivity) list.getItemAtPosition(pos) ;
                // Null for the header row, since it was added without a data item.
                if (event != null) {
                    // Marks the event read locally and redraws the row at once, then opens the
                    // event's url in a new NavbarBaseActivity.
                    event.status = "READ" ;
                    activityAdapter.notifyDataSetChanged() ;

                    Intent intent = new Intent(activity, NavbarBaseActivity.class) ;
                    intent.setData(Uri.parse(event.url)) ;
                    activity.startActivity(intent);
                }
            }
        }) ;

        newVisitorsHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the account has a visitor_block, it is shown first, and the visitor list
                // opens only from its success runnable. The runnable then clears visitor_block, so
                // later taps go straight to the list.
                if ((Conf.currentUserAccountInfo != null) && (Conf.currentUserAccountInfo.visitor_block != null)) {
                    Conf.currentUserAccountInfo.visitor_block.successRunnable = new Runnable() {
                        public void run() {
                            addFragment(UserListFragment.newInstance(Conf.currentUserId, UserListFragment.Mode.VISITORS)) ;
                            newVisitorsText.setText(getString(R.string.x_new_visitors, 0)) ;

                            Conf.currentUserAccountInfo.visitor_block = null ;
                        }
                    } ;
                    Conf.currentUserAccountInfo.visitor_block.show(activity) ;
                } else {
                    addFragment(UserListFragment.newInstance(Conf.currentUserId, UserListFragment.Mode.VISITORS)) ;
                    newVisitorsText.setText(getString(R.string.x_new_visitors, 0)) ;
                }
            }
        }) ;

        return view ;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState) ;

        // Created here, once the list exists. refresh() uses activityAdapter, so it must not run
        // before this point.
        activityAdapter = new ActivityAdapter(activity, events) ;
        list.setAdapter(activityAdapter) ;
    }

    @Override
    public void onResume() {
        // Unread activity asks for a reload. The flag is set ahead of super.onResume(), so it is
        // in place when the base class's resume code runs.
        if (NotificationManager.getUnreadActivityCount() > 0) {
            requiresRefresh = true ;
        }

        // Rebuilds the visitor header from the cached result without a new request.
        if (visitorApiResult != null) {
            populateVisitorsView() ;
        }

        super.onResume() ;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.bus.unregister(this) ;
    }

    public String getTitle() { return getString(R.string.activity) ; }

    /**
     * Bus callback that hops onto the UI thread and does nothing unless the fragment is resumed.
     * It reloads page 1 only when there is unread activity, but it updates the pushed-event
     * display every time.
     */
    public void onEvent(Event.PushedActivity push) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isResumed()) {
                    int unreadActivity = NotificationManager.getUnreadActivityCount();

                    // only refresh if we have new actual activity
                    if (unreadActivity > 0) {
                        refresh() ;
                        activityAdapter.notifyDataSetChanged() ;

                        NotificationManager.clearPushedEvents() ;
                    }

                    activity.updatePushedEvents();
                }
            }
        }) ;
    }

    /**
     * Fills the header from visitorApiResult, showing at most five thumbnails of 35 pixels each.
     * Any exception is swallowed, which leaves the header as far as it got, for example before the
     * cached result exists.
     */
    public void populateVisitorsView() {
        try {
            // Display visitors pics if there are any
            int size = pixels(35);

            newVisitorsPics.removeAllViews() ;
            if (visitorApiResult.visitors > 0) {
                newVisitorsText.setText(getString(R.string.x_new_visitors, visitorApiResult.visitors));
                for (User visitor : visitorApiResult.visitor_thumbs) {
                    // Counting the views already added caps the thumbnails at five, even when
                    // visitor_thumbs has more.
                    if (newVisitorsPics.getChildCount() >= 5)  {
                        break ;
                    }
                    AsyncImageView img = new AsyncImageView(newVisitorsPics.getContext()) ;
                    img.setShowLoading(false);
                    img.getUrl(visitor.getProfilePicUrl()) ;
                    img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                    // Right padding of 10 keeps a gap between the thumbnails.
                    img.setPadding(0, 0, 10, 0);

                    newVisitorsPics.addView(img);
                }
            } else {
                newVisitorsText.setText(R.string.see_recent_visitors);
            }
        } catch (Exception e) { }
    }

    /**
     * A public refresh always restarts from the first page.
     */
    public void refresh() { refresh(1) ; }
    private void refresh(int page) {
        // Only one load runs at a time. Calls made while a request is in flight are ignored, not
        // queued.
        if (!isRefreshing()) {
            setRefreshing() ;

            currentPage = page ;
            // Only page 1 empties the list, so pages 2 and later add to what is already shown.
            if (currentPage == 1) {
                events.clear() ;
                activityAdapter.notifyDataSetChanged() ;

                NotificationManager.clearPushedEvents() ;
            }

            // Clear pushed events again shortly after the refresh starts
            new Timer().schedule(
                new TimerTask() { public void run() {
                    // Timer tasks run on a background thread, so the UI update is posted back to
                    // the UI thread. This runs for every page, not just page 1.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            NotificationManager.clearPushedEvents() ;
                            activity.updatePushedEvents();
                        }
                    });
                } }, 2 * 1000
            ) ;

            App.api.getActivity(currentPage, new API.APICallback<ActivityResult>() {
                public void gotAPI(ActivityResult apiResult) {
                    // Reports completion before the result is applied. hasNextPage is updated even
                    // when the result carries no activity.
                    dataLoaded(true);

                    hasNextPage = apiResult.hasNextPage() ;
                    if (apiResult.activity != null) {
                        events.addAll(apiResult.activity);
                        activityAdapter.notifyDataSetChanged();
                    }

                    // The empty-list text appears only when nothing at all has loaded, across all
                    // pages.
                    showEmptyListText(events.size() == 0, R.string.empty_activity) ;
                }

                public void requestFailed() {
                    dataLoaded(false);

                    showEmptyListText(events.size() == 0, R.string.empty_activity) ;
                }
            });

            // Visitor data is fetched with page 1 only. On failure the header keeps its previous
            // content.
            if (page == 1) {
                App.api.getNewVisitors(new API.APICallback<NewVisitorsResult>() {
                    public void gotAPI(NewVisitorsResult apiResult) {
                        visitorApiResult = apiResult ;

                        populateVisitorsView() ;

                        if (Conf.currentUserAccountInfo != null) {
                            // Keeps the new visitor_block so the header's click handler can show
                            // it before opening the visitor list.
                            Conf.currentUserAccountInfo.visitor_block = apiResult.visitor_block ;
                        }
                    }

                    public void requestFailed() {
                    }
                });
            }
        }
    }
}
