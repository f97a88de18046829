/*
 * Holds app-wide constants and the mutable global state of the running app, and persists login
 * state in two private SharedPreferences files. Login data moves between memory and disk through
 * paired save and load helpers for the auth token, the serialized user and the chat credentials;
 * loginFromDisk and logout drive these in a fixed order. appContext must be set before any
 * preference or image-size helper can do useful work, and currentActivity backs the toast and
 * screen-width helpers. The l and e methods append to one shared, size-capped debug log.
 */
package com.on.android;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Location;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.on.activities.BaseActivity;
import com.on.api.API;
import com.on.api.result.AccountInfoResult;
import com.on.api.result.AccountSettingsResult;
import com.on.api.result.GeoLookupResult;
import com.on.api.result.LoginDialogsResult;
import com.on.fragments.BaseFragment;
import com.on.model.ChatCredentials;
import com.on.model.Geo;
import com.on.model.User;
import com.on.utils.FacebookUtils;
import com.on.utils.ShareSettings;
import com.on.utils.UserPrefs;
import com.on.view.GenericPopup;

import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import retrofit.RestAdapter;

/**
 * Global configuration and variable access.
 */
@SuppressWarnings("ALL")
public class Conf
{
    public static final String TAG = "On";

    /**
     * Base web server host.
     */
    public static final String WEB_HOST = "https://sampleapp.example/";
    public static final String API_HOST = "https://api.sampleapp.example/";
    public static final String MESSAGING_HOST = "msg.sampleapp.example";

    public static final boolean DEBUG = false;

    public static final boolean DEBUG_XMPP = DEBUG && false;

    public static final boolean DEBUG_STRICT_MODE = DEBUG && false;
    public static final boolean DEBUG_METHOD_TRACING = false;
    public static final boolean DEBUG_USER_PREFS = DEBUG && false;
    public static final boolean DEBUG_IMAGE_REQUESTS = DEBUG && false;
    public static final boolean DEBUG_FRAGMENT_LIFECYCLE = false;
    public static final boolean DEBUG_MEMORY_USAGE_DUMPS = DEBUG && false;

    /**
     * Both branches of the conditional yield NONE, so the REST log level is NONE whatever DEBUG
     * is.
     */
    public static final RestAdapter.LogLevel DEBUG_API_DUMP = DEBUG ? RestAdapter.LogLevel.NONE : RestAdapter.LogLevel.NONE;

    public static final int MESSAGING_PORT = 5222;

    // User Agent string to send to the API.
    public static final String API_USER_AGENT = "android-app-v1";

    // Google Cloud Messaging sender ID.
    public final static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";

    public final static String FLURRY_APP_KEY = "YOUR_FLURRY_APP_KEY";


    /**
     * SimpleDateFormat is not thread-safe; it is only used inside the synchronized l and e
     * methods, which serialize access to it.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public static final Gson gson;
    static
    {
        GsonBuilder builder = new GsonBuilder();
        // This call replaces Gson's default excluded modifiers (transient and static), so final
        // and static fields are skipped while transient fields are serialized.
        builder.excludeFieldsWithModifiers(Modifier.FINAL, Modifier.STATIC);
        gson = builder.create();
    }

    public static String APP_VERSION = "";
    public static int linkColor = 0;
    public static final HashMap<String, String> imageMetadata = new HashMap<String, String>();

    /**
     * Number of images to preload in the adapter.
     */
    public final static int LIST_PRELOAD_COUNT = 5;

    // Flurry event names.
    public static final String EVENT_APPLAUNCH = "Launch";
    public static final String EVENT_LOGIN = "Login";
    public static final String EVENT_SIGNUP = "Signup";
    public static final String EVENT_UPLOAD_PHOTO = "UploadPhoto";
    public static final String EVENT_RATING_SHOW = "RatingPop_Show";
    public static final String EVENT_PLUSONE_SHOW = "PlusOne_Show";
    public static final String EVENT_PLUSONE_YES = "PlusOne_Done";
    public static final String EVENT_PLUSONE_NO = "PlusOne_NoThanks";


    /**
     * Simple Android Application context (for storage).
     */
    public static Context appContext = null;

    /**
     * Set from outside this class; toast and getScreenWidth depend on it and quietly do nothing or
     * return 0 while it is null.
     */
    public static BaseActivity currentActivity = null;
    public static BaseFragment currentFragment = null;
    /**
     * Kept in step with currentUser by setCurrentUser and getCurrentUser; 0 means no user and
     * makes refreshLoggedInUser do nothing.
     */
    public static int currentUserId = 0;
    public static User currentUser = null;
    public static AccountInfoResult currentUserAccountInfo = null;
    public static Geo geo = null;
    public static Location geoLocation = null;

    public static boolean photoUploading = false;


    /**
     * Rolling text log shared by l and e; both trim it back to the newest 16000 characters after
     * each append.
     */
    public static StringBuilder debugLogBuilder = new StringBuilder(16000);


    /**
     * Cached width in pixels; 0 means not yet measured.
     */
    private static int screenWidth = 0;


    /*
        The maximum image side length. The smaller dimension is calculated proportionally.
     */
    public static int getImageSizeConstraint()
    {
        int size = 1024;

        // Adjust maximum side length based on display density, so we don't upload more content than necessary.
        // Falls back to 1024 pixels if the density can't be read.
        try
        {
            // Scales by display density, e.g. density 1.5 gives 1536 and density 3.0 gives 3072
            // before the cap; a null appContext lands in the catch and keeps 1024.
            size = (int)(1024.0f * Conf.appContext.getResources().getDisplayMetrics().density);
        }
        catch (Exception ignored)
        {
        }

        // Caps the density-scaled value, so density 3.0 returns 2048 rather than 3072.
        size = Math.min(2048, size);      // 2k max.
        return size;
    }

    private static Bitmap imageData = null;

    public static Bitmap getImageData()
    {
        return imageData;
    }

    /**
     * Takes ownership of the new bitmap and recycles the previous one, so callers must stop using
     * a replaced bitmap; passing the bitmap already held does nothing, so it is not recycled.
     */
    public static void setImageData(Bitmap bitmap)
    {
        if (bitmap != Conf.imageData)
        {
            if (Conf.imageData != null)
            {
                try { Conf.imageData.recycle(); } catch (Exception ignored) {}
            }
            Conf.imageData = bitmap;
        }
    }

    public static void clearImageData()
    {
        if (Conf.imageData != null)
        {
            try { Conf.imageData.recycle(); } catch (Exception ignored) {}
            Conf.imageData = null;
        }
    }

    /**
     * Returns null when appContext is unset or the lookup throws, so callers must handle a null
     * result.
     */
    public static SharedPreferences getGlobalPrefs()
    {
        if (Conf.appContext != null)
        {
            try
            {
                return Conf.appContext.getSharedPreferences("com.on.android:globalPrefs", Context.MODE_PRIVATE);
            }
            catch (Exception ignored) {}
        }
        return null;
    }

    public static SharedPreferences getUserPrefs()
    {
        if (Conf.appContext != null)
        {
            try
            {
                return Conf.appContext.getSharedPreferences("com.on.android:userPrefs", Context.MODE_PRIVATE);
            }
            catch (Exception ignored) {}
        }
        return null;
    }

    public static void setCurrentUser(User user)
    {
        setCurrentUser(user, true);
    }

    /**
     * The save flag lets callers that just read the user from disk skip writing it straight back;
     * with save true a null user removes the stored "user" entry.
     */
    public static void setCurrentUser(User user, boolean save)
    {
        Conf.currentUser = user;
        Conf.currentUserId = Conf.currentUser != null ? Conf.currentUser.id : 0;

        // The id is passed as a string, so a missing user reports "0".
        ChickenLogs.setUserId("" + Conf.currentUserId);

        l("setCurrentUser: " + Conf.currentUser + ", " + Conf.currentUserId);

        if (save)
            saveCurrentUser();
    }

    /**
     * Lazily restores the user from disk when none is held in memory; if nothing is stored it
     * stays null and the id stays 0, and the disk is read again on the next call.
     */
    public static User getCurrentUser()
    {
        if (Conf.currentUser == null)
        {
            Conf.currentUser = Conf.loadUserFromDisk();
            Conf.currentUserId = Conf.currentUser != null ? Conf.currentUser.id : 0;
        }

        return Conf.currentUser;
    }

    public static boolean isLoggedIn()
    {
        return hasAuth();
    }

    public static boolean hasAuth()
    {
        // A token that is empty or all whitespace counts as not logged in.
        return App.getAuth() != null && App.getAuth().trim().length() > 0;
    }

    public static boolean hasUserOnDisk()
    {
        SharedPreferences prefs = getUserPrefs();
        return prefs != null ? prefs.contains("user") : false;
    }

    public static User loadUserFromDisk()
    {
        if (Conf.appContext != null)
        {
            SharedPreferences prefs = Conf.getUserPrefs();
            String json = prefs.getString("user", null);
            if (json != null && json.length() > 0)
            {
                try
                {
                    l("Deserializing user object of size: " + json.length());
                    // A malformed JSON string is swallowed by the catch below and the method
                    // returns null.
                    return gson.fromJson(json, User.class);
                }
                catch (Exception ignored) {}
            }
        }
        return null;
    }

    public static void saveCurrentUser()
    {
        SharedPreferences prefs = Conf.getUserPrefs();
        SharedPreferences.Editor edit = prefs.edit();

        if (Conf.currentUser != null)
        {
            try
            {
                // A copy of the user is serialized rather than the live object.
                User copy = Conf.currentUser.copy();

                // If copying or serializing throws, nothing is put and the previous stored user
                // stays in place when the edit is applied.
                String json = gson.toJson(copy);
                l("Saving user object, json length: " + json.length());
                edit.putString("user", json);
            }
            catch (Exception ignored) {}

        }
        else
            edit.remove("user");

        // apply() writes asynchronously, so the stored value may lag briefly behind memory.
        edit.apply();
    }

    public static void saveAuth(String auth)
    {
        if (Conf.appContext != null)
        {
            SharedPreferences prefs = Conf.getUserPrefs();
            SharedPreferences.Editor edit = prefs.edit();

            if (auth != null)
                edit.putString("auth", auth);
            else
                edit.remove("auth");

            edit.apply();
        }
    }


    /**
     * Updates the in-memory token held by App and the stored copy together; passing null clears
     * both.
     */
    public static void setAuth(String auth)
    {
        App.setAuth(auth);
        saveAuth(auth);
    }


    public static boolean hasAuthOnDisk()
    {
        return getUserPrefs().contains("auth");
    }

    public static String loadAuthFromDisk()
    {
        SharedPreferences prefs = Conf.getUserPrefs();
        return prefs.getString("auth", null);
    }



    /**
     * Attempts to automatically login this user from what's on disk.
     */
    public static void loginFromDisk()
    {
        // The token is restored first, then the user is set without saving because it came from
        // disk, then chat credentials; refreshLoggedInUser runs last because it needs
        // currentUserId, which setCurrentUser has just set.
        setAuth(loadAuthFromDisk());

        setCurrentUser(loadUserFromDisk(), false);
        Messaging.setCredentials(loadMessagingCredentials());

        refreshLoggedInUser();
    }

    public static boolean hasLoginOnDisk()
    {
        // True only when all three pieces are stored, so loginFromDisk has a token, user and chat
        // credentials to restore.
        return hasAuthOnDisk() && hasUserOnDisk() && hasMessagingCredentials();
    }

    public static void saveMessagingCredentials(String un, String pw)
    {
        if (Conf.appContext != null)
        {
            SharedPreferences prefs = Conf.getUserPrefs();
            SharedPreferences.Editor edit = prefs.edit();

            // Both values are stored only as a pair; if either is null both keys are removed.
            if (un != null && pw != null)
            {
                edit.putString("chat.username", un);
                edit.putString("chat.password", pw);
            }
            else
            {
                edit.remove("chat.username");
                edit.remove("chat.password");
            }

            edit.apply();
        }
    }

    public static boolean hasMessagingCredentials()
    {
        SharedPreferences prefs = Conf.getUserPrefs();
        return prefs != null && prefs.contains("chat.username") && prefs.contains("chat.password");
    }

    public static ChatCredentials loadMessagingCredentials()
    {
        ChatCredentials credentials = null;

        if (Conf.appContext != null)
        {
            SharedPreferences prefs = Conf.getUserPrefs();
            String un = prefs.getString("chat.username", null);
            String pw = prefs.getString("chat.password", null);

            // Empty strings count as missing, so a stored empty username or password yields null
            // rather than blank credentials.
            if (un != null && un.length() > 0 && pw != null && pw.length() > 0)
            {
                credentials = new ChatCredentials(un, pw);
            }
            else
                credentials = null;
        }

        return credentials;
    }

    public static void refreshLoggedInUser()
    {
        refreshLoggedInUser(null);
    }

    /**
     * Queries the API to refresh the locally stored current user information.
     */

    public static void refreshLoggedInUser(UserCache.GotUserCB callback)
    {
        // Only runs with a logged-in user id; with id 0 neither the user refresh nor the language
        // update happens and the callback is never invoked.
        if (currentUserId != 0)
        {
            UserCache.getUser(currentUserId, callback);

            // The default is an empty string, so the first call on a device always sends its
            // language.
            final String lastSubmittedLanguage = UserPrefs.getString("last_submitted_language", "");
            final String curLang = Locale.getDefault().getLanguage();

            // Send the device language to the server whenever it changes.
            if (!curLang.equalsIgnoreCase(lastSubmittedLanguage))
            {

                HashMap<String, String> args = new HashMap<String, String>();
                args.put("language", curLang);

                // The stored language only changes on success; after a failed request the
                // unchanged value makes the next refresh send the language again.
                App.api.setAccountSettings(args, new API.APICallback<AccountSettingsResult>()
                {
                    @Override
                    public void requestFailed()
                    {
                    }

                    @Override
                    public void gotAPI(AccountSettingsResult apiResult)
                    {
                        UserPrefs.putString("last_submitted_language", curLang);
                    }
                });
            }
        }
    }

    public static int getScreenWidth()
    {
        return getScreenWidth(true);
    }

    public static int getScreenWidth(boolean allowCaching)
    {
        // A cached width is reused unless allowCaching is false; passing false re-measures from
        // the current activity and overwrites the cache.
        if (Conf.screenWidth > 0 && allowCaching)
            return Conf.screenWidth;
        else if (Conf.currentActivity != null)
        {
            //noinspection deprecation
            Conf.screenWidth = Conf.currentActivity.getWindowManager().getDefaultDisplay().getWidth();
            return Conf.screenWidth;
        }
        else
            return 0;
    }


    /**
     * Clears the locally stored user data.
     */
    public static void logout(Activity activity)
    {

        // A Facebook logout failure must not stop the rest of the logout, so it is only printed.
        try
        {
            FacebookUtils.logout();
        }
        catch (Exception e)
        {
            e.printStackTrace(); //we can fail here but we still have to log users out so we quash the exception.
        }

        GCMManager.clearRegistration();
        // Memory state is cleared before the stored copies, and setCurrentUser(null) also removes
        // the saved "user" entry.
        App.setAuth(null);
        Messaging.setCredentials(null, null);

        saveAuth(null);
        saveMessagingCredentials(null, null);

        setCurrentUser(null);

        // Caches and the messaging connection are torn down after credentials are gone.
        Messaging.clearUnreadMessages();
        UserCache.clear();
        MediaCache.clear();
        ShareSettings.logout();
        Messaging.disconnect();

        SharedPreferences prefs = Conf.getUserPrefs();
        SharedPreferences.Editor edit = prefs.edit();
        // Wipes every key in the user preferences, including the dialog-check and last submitted
        // language entries used by this class, not only the login keys cleared above.
        edit.clear();
        edit.apply();
    }


    /**
     * Quick global way of showing a toast if a valid activity is available.
     */
    public static void toast(String str)
    {
        if (Conf.currentActivity != null)
            currentActivity.toast(str);
    }

    public static void toast(int resId)
    {
        if (Conf.currentActivity != null)
            currentActivity.toast(resId);
    }

    /**
     * geoLocation updates at once, while geo changes only when the lookup succeeds; a null
     * location leaves geo unchanged, and a failed lookup keeps the old geo.
     */
    protected static void setLocation(Location location)
    {
        Conf.geoLocation = location;

        if (location != null)
        {
            App.api.geoLookup(location.getLatitude(), location.getLongitude(), new API.APICallback<GeoLookupResult>()
            {
                @Override
                public void requestFailed()
                {

                }

                @Override
                public void gotAPI(GeoLookupResult apiResult)
                {

                    Conf.geo = apiResult.geo;
                }
            });
        }
    }

    public static void checkForDialogs(final Context context)
    {
        SharedPreferences prefs = Conf.getUserPrefs();
        if (prefs != null)
        {
            // A missing timestamp reads as 0, so the first check always proceeds.
            long lastNotifyMs = prefs.getLong("last_dialog_check", 0);

            // Skips the request for four hours (1000 * 60 * 60 * 4 = 14,400,000 ms) after the last
            // check; e.g. a check at time T suppresses calls until T + 14,400,000.
            if (System.currentTimeMillis() < lastNotifyMs + (1000 * 60 * 60 * 4))
                return;

            SharedPreferences.Editor edit = prefs.edit();
            // The timestamp is written before the request, so a failed request still waits out the
            // full interval; with no preferences available the request is sent on every call.
            edit.putLong("last_dialog_check", System.currentTimeMillis());
            edit.apply();
        }

        App.api.getLoginDialogs(new API.APICallback<LoginDialogsResult>()
        {
            @Override
            public void requestFailed()
            {

            }

            @Override
            public void gotAPI(LoginDialogsResult apiResult)
            {
                if (apiResult.dialogs != null)
                {
                    // Popups are tried in server order and the loop stops at the first whose show
                    // returns true.
                    for (GenericPopup popup : apiResult.dialogs)
                    {
                        if (popup.show(context))
                            return;               // Only show one popup.
                    }
                }
            }
        });
    }


    /**
     * Synchronized because it shares the date format and the debug log with e.
     */
    public static synchronized void l(String s)
    {
        // Mirrors the message to the Android log only when the current user id is one of two fixed
        // values; every message still goes to ChickenLogs and the debug log.
        if (Conf.currentUserId == 7 || Conf.currentUserId == 12)
        {
            android.util.Log.i(TAG, s);
        }

        ChickenLogs.log(s);

        String prefix = dateFormat.format(new Date());
        Conf.debugLogBuilder.append(prefix + " (" + Thread.currentThread().getName() + "): -LOG-\n" + s + "\n\n");

        // Keeps only the newest 16000 characters; e.g. a length of 16250 deletes the first 250.
        if (Conf.debugLogBuilder.length() > 16000)
            Conf.debugLogBuilder.delete(0, Conf.debugLogBuilder.length() - 16000);
    }

    /**
     * Works like l but adds an ERROR marker and never writes to the Android log.
     */
    public static synchronized void e(String s)
    {
        ChickenLogs.log("ERROR: " + s);

        String prefix = dateFormat.format(new Date());
        Conf.debugLogBuilder.append(prefix + " (" + Thread.currentThread().getName() + "): -ERROR-\n" + s + "\n\n");

        if (Conf.debugLogBuilder.length() > 16000)
            Conf.debugLogBuilder.delete(0, Conf.debugLogBuilder.length() - 16000);
    }
}
