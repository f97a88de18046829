/*
 * Base class for the app's fragments that keeps a reference to the hosting NavbarBaseActivity.
 * Most lifecycle callbacks re-fetch it with getActivity() while it is still null, and loading
 * indicators, toasts and fragment navigation are routed through it. On resume it connects
 * Messaging, starts a timed Flurry event named after the class and reports itself to the activity;
 * onPause ends that event. It also manages an optional centred placeholder for empty lists and a
 * block/unblock menu action for a chosen user.
 */
package com.on.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.on.activities.BaseActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.Messaging;
import com.on.android.R;
import com.on.android.UserCache;
import com.on.model.User;
import com.on.utils.CommonPopups;

public abstract class BaseFragment extends Fragment {
	/**
	 * Set in onAttach by a cast, so the host must be a NavbarBaseActivity or the cast throws
	 * ClassCastException.
	 */
	protected NavbarBaseActivity activity;
	/**
	 * Subclasses assign their inflated root view here in onCreateView; findViewById searches this
	 * view and returns null until it is set.
	 */
	protected View view;
	private RelativeLayout emptyListHolder;
	private View emptyList = null;
	/**
	 * Flags changed only through the setters below; AdvancedSearchSettingsFragment clears
	 * showNavbar in its onCreate.
	 */
	public boolean showHeader = true, showNavbar = true;

    /**
     * Remembered by addUserControlOption; the menu handler acts only while this is non-null.
     */
    private User userControlUser = null;
    
	public BaseFragment(){
		logLifecycle();
	}
	
	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);

		this.activity = (NavbarBaseActivity)activity;
		logLifecycle();
	}
	
	@Override
	public void onCreate(Bundle savedState){
		super.onCreate(savedState);
		
		// Falls back to getActivity() when onAttach did not set the field.
		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
			l("activity was null, set to: " + activity);
		}

		logLifecycle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
			l("activity was null, set to: " + activity);
		}
		logLifecycle();

		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
			l("activity was null, set to: " + activity);
		}
		logLifecycle();
	}

	@Override
	public void onStart(){
		super.onStart();

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
			l("activity was null, set to: " + activity);
		}
		logLifecycle();
	}
	
	@Override
	public void onResume(){
		super.onResume();

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
			l("activity was null, set to: " + activity);
		}
		logLifecycle();

		Messaging.connect();

		// The timed event is keyed by getTrackingName, and onPause ends it under the same name, so
		// the two calls must stay paired.
		FlurryAgent.logEvent(getTrackingName(), true);
        activity.fragmentResumed(this);
	}

	@Override
	public void onPause(){
		super.onPause();

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
		}
		logLifecycle();
		FlurryAgent.endTimedEvent(getTrackingName());
	}

	@Override
	public void onStop(){
		super.onStop();

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
		}
		logLifecycle();
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();

		if (activity == null){
			activity = (NavbarBaseActivity)getActivity();
		}
		logLifecycle();
	}

	@Override
	public void onDetach(){
		super.onDetach();
		logLifecycle();
	}

	public abstract String getTitle();

	public boolean handleBackButton(){
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	   boolean result;
	    
	   // Only the user-control item is handled here, and only when a user has been remembered;
	   // every other item goes to the default handling.
	   if (item.getItemId() == R.id.action_user_control && userControlUser != null) {
	      showPopupLoading();
	
	      // The blocked check answers through a callback. The loading popup stays up until the
	      // answer arrives, then the unblock popup is shown for a blocked user and the block popup
	      // otherwise.
	      UserCache.isUserBlocked(userControlUser.id, new UserCache.GotUserBlockedCB() {
             @Override public void gotUserBlocked(boolean isBlocked) {
             hideLoading();
             if (isBlocked) {
                 CommonPopups.showUnblockPopup(getActivity(), userControlUser);
             } else {
                 CommonPopups.showBlockPopup(getActivity(), userControlUser);
             }}});
	      
	      result = true;
	   } else {
	       result = super.onOptionsItemSelected(item);
	   }
	    
	   return result;
	}
	
	/**
	 * Meant to be called while building the options menu: it stores the user and inflates the menu
	 * holding the action_user_control item.
	 */
	protected void addUserControlOption(User user, Menu menu, MenuInflater inflater) {
	    userControlUser = user;
	    inflater.inflate(R.menu.user_control_option, menu);
	}

	public void setShowNavbar(boolean showNavbar){
		this.showNavbar = showNavbar;
	}
	
	public void setShowHeader(boolean showHeader){
		this.showHeader = showHeader;
	}
	
	protected void runOnUiThread(Runnable runnable){
		activity.runOnUiThread(runnable);
	}
	
	protected View findViewById(int resId){
		return view == null ? null : view.findViewById(resId);
	}
	
	public void showEmptyListLayout(boolean show, int resId){
		showEmptyList(show, resId, 0);
	}
	
	public void showEmptyListText(boolean show, int resId){
		showEmptyList(show, 0, resId);
	}
	
	/**
	 * A non-zero emptyLayout is inflated as the placeholder. Otherwise a centred text view shows
	 * emptyString, or the default empty_list string when that is 0. Nothing is added when the
	 * current view has no empty_list_holder.
	 */
	private void showEmptyList(boolean show, int emptyLayout, int emptyString){
		if (show){
			// hide old one, if necessary
			showEmptyList(false, 0, 0);
			
			emptyListHolder = (RelativeLayout)findViewById(R.id.empty_list_holder);
			if (emptyListHolder != null && emptyList == null){
				if (emptyLayout != 0){
					emptyList = View.inflate(activity, emptyLayout, null);
				} else {
					TextView tv = new TextView(activity);
					tv.setText(emptyString == 0 ? R.string.empty_list : emptyString);
					tv.setTextColor(Color.argb(255, 51, 51, 51)); // charcoal gray
					tv.setTextSize(18.0f);
					tv.setGravity(Gravity.CENTER);
					emptyList = tv;
				}
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				emptyList.setLayoutParams(params);
				emptyList.setVisibility(View.VISIBLE);
				
				emptyListHolder.addView(emptyList);
			}
		} else {
			// Hiding works only after a holder was found; it detaches the placeholder and clears
			// the reference.
			if (emptyList != null && emptyListHolder != null){
				emptyListHolder.removeView(emptyList);
				emptyList = null;
			}
		}
	}
	
    protected void hideKeyboard(View view){
        // Any exception, such as one from a null view, is swallowed, so hiding the keyboard never
        // throws.
        try {
	        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
	        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e){}
    }

	protected void showLoading(){
		activity.showPopupLoading();
	}

    protected void showPopupLoading(){
        activity.showPopupLoading();
    }
	
	protected void hideLoading(){
		activity.hideLoading();
	}

	protected void toast(int resid){
		activity.toast(resid);
	}

	protected void toast(String s){
		activity.toast(s);
	}

	public void addFragment(BaseFragment fragment){
		// The call is ignored while no activity is attached.
		if (activity != null){
			activity.addFragment(fragment);
		}
	}

	protected void finish() {
		activity.popFragment();
	}

	public int pixels(int dips){
		return BaseActivity.pixels(Conf.appContext, dips);
	}

	protected String getTrackingName(){
		// Example: AdvancedSearchSettingsFragment gives "AdvancedSearchSettings"; every occurrence
		// of "Fragment" in the simple name is removed.
		return this.getClass().getSimpleName().replace("Fragment", "");
	}
	
	protected static void l(String s){
		Conf.l(s);
	}

	private void logLifecycle(){
	}

	/**
	 * Returns the method name found depth + 1 entries into the current thread's stack trace; an
	 * index past the end throws ArrayIndexOutOfBoundsException.
	 */
	public static String getMethod(int depth){
    	StackTraceElement ste[] = Thread.currentThread().getStackTrace();
    	return ste[depth + 1].getMethodName();
	}

}
