/*
 * Keeps the server-supplied profile option lists as key/display pairs in a static map keyed by
 * setting name, along with the invite and friend provider lists. loadConfiguration first applies
 * the last saved JSON without saving it again. It then polls the API on a Timer until one response
 * body is read or five attempts have run. parseConfiguration fills the map, overwrites Billing
 * prices, rebuilds both provider lists and may show an upgrade dialog. The lookup helpers
 * translate between keys, display strings and list positions, and those positions match the order
 * of the spinner adapters built by getConfigAdapter.
 */
package com.on.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.widget.ArrayAdapter;

import com.on.model.InviteProvider;
import com.on.utils.UserPrefs;
import com.on.utils.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Store configuration and user preferences for the ON application.
 */
public class Configuration {
    
    public enum StealthType {
        STEALTH,
        REGULAR;
    }

    public enum YesNo {
        Y, N;

        /**
         * Only Y maps to true, so every value other than Y reads as false.
         */
        public boolean toBoolean() {
            return this == Y;
        }

        public static YesNo fromBoolean(boolean value) {
            return value ? Y : N;
        }

        /**
         * A null argument yields "N", because null is not equal to Y.
         */
        public static String toString(YesNo value) {
            return value == Y ? "Y" : "N";
        }
    }

    public enum Gender {
        /**
         * Each constant holds a string resource id, and getString resolves that id against the
         * given Context.
         */
        MAN(R.string.male), WOMAN(R.string.female);

        public final int      string_id;

        private Gender(int string_id) {
            this.string_id = string_id;
        }

        public String getString(Context context) {
            return context.getString(string_id);
        }
    }

    /**
     * Each of these names serves as a key in the configuration map. For most of them it is also
     * the name of a JSON array under "account_settings".
     */
    public static final String AGE            = "age";
    public static final String BODY_TYPE      = "body_type";
    public static final String COUNTRIES      = "countries";
    public static final String ZODIAC         = "zodiac";
    public static final String GENDER         = "gender";
    public static final String HEIGHT         = "height";
    public static final String AGE_RANGES     = "age_range";
    public static final String MARITAL_STATUS = "marital_status";
    public static final String PROFESSION     = "profession";
    public static final String RACE           = "race";
    public static final String SEARCH_DISTANCE= "distance";
    public static final String ORIENTATION    = "orientation";
    public static final String RELIGION       = "religion";
    public static final String HEIGHT_RANGES  = "height_range";
    public static final String NOTIFICATIONS  = "notification";
    public static final String INTERESTS  = "interest";

    /**
     * These are plain mutable statics, not constants, so other code can overwrite them.
     */
    public static int          DEFAULT_MIN_AGE= 18;
    public static int          DEFAULT_MAX_AGE= 115;

    /**
     * key is the value that positionOfKey, keyForPosition and getDisplay match against, while
     * display is the text that adapters show and keyForDisplay matches against.
     */
    public static class ConfigurationSetting {
        public String key;
        public String display;
        
        public ConfigurationSetting() {
            
        }
        
        public ConfigurationSetting(String key, String display) {
            this.key = key;
            this.display = display;
        }

        /**
         * org.json's getString throws when "key" or "display" is absent, so a malformed entry
         * fails here rather than producing a setting with null fields.
         */
        public ConfigurationSetting(JSONObject obj) throws JSONException {
            this.key = obj.getString("key");
            this.display = obj.getString("display");
        }
    }

    /**
     * addConfig replaces a key's list wholesale, so readers see either the old list or the new
     * one, never a merged list.
     */
    private static final HashMap<String, List<ConfigurationSetting>> configuration  = new HashMap<String, List<ConfigurationSetting>>();
    /**
     * This UserPrefs key holds the raw JSON of the last configuration that was fully parsed.
     */
    public static final String LAST_KNOWN_CONFIG_KEY = "last_configuration";
    
    /**
     * Both provider lists are cleared and rebuilt on every parse, and position 0 always holds the
     * local "address"/"Contacts" entry with a null icon.
     */
    public static final ArrayList<InviteProvider> socialInviteProviders = new ArrayList<InviteProvider>();
    public static final ArrayList<InviteProvider> socialFriendsProviders = new ArrayList<InviteProvider>();

    public static void loadConfiguration() {
        // The cached copy is parsed with write false because it is already the stored value, which
        // gives the lists data before the network answers.
        String config = UserPrefs.getString(LAST_KNOWN_CONFIG_KEY, null);
        if (config != null)
            parseConfiguration(config, false);

        // TimerTask runs on the Timer's own background thread, so the polling never blocks the
        // caller.
        final Timer timer = new Timer();
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The counter rises before the request is sent, so requests that fail or never
                // answer still use up an attempt.
                numPullAttempts++;
                App.api.loadConfiguration(new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        try {
                            StringBuilder string = new StringBuilder();
                            // The body is read line by line and the line breaks are dropped, which
                            // does not matter for JSON.
                            BufferedReader reader = new BufferedReader(new InputStreamReader(result.getBody().in()));
                            String line;
                            while ((line = reader.readLine()) != null)
                                string.append(line);
                            parseConfiguration(string.toString());
                            // Once a body has been read, later polls are stopped, even if
                            // parseConfiguration then gives up on the content.
                            timer.cancel();
                            timer.purge();
                        } catch (IOException io) {                            
                            Conf.e("Configuration could not be read: " + io);
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
                // With a 5000 ms delay and a 10000 ms period, attempts run at roughly 5, 15, 25,
                // 35 and 45 seconds. The fifth attempt cancels the timer, but its request can
                // still finish in the callback.
                if (numPullAttempts >= 5) {
                    timer.cancel();
                    timer.purge();
                }
            }
        }, 5000, 10000);
    }
    
    /**
     * The counter is static and is never reset, so it counts attempts across all calls within the
     * process.
     */
    private static int numPullAttempts = 0;

    /**
     * Network results come through this overload, so they are saved once parsing completes.
     */
    public static void parseConfiguration(String config) {
        parseConfiguration(config, true);
    }
    
    /**
     * Parse config string into configuration.
     * Also updates credit costs, invite providers and checks for upgrades.
     */
    public static void parseConfiguration(String config, boolean write) {
        // Any exception in this outer block stops the remaining steps and skips the write at the
        // end. Settings and prices applied before the failure stay in place.
        try {
            JSONObject obj = new JSONObject(config);
            JSONObject account_settings = obj.getJSONObject("account_settings");

            // Each call replaces a stored list only when its array yields at least one entry.
            parseConfigurationSetting(account_settings, GENDER);
            parseConfigurationSetting(account_settings, MARITAL_STATUS);
            parseConfigurationSetting(account_settings, BODY_TYPE);
            parseConfigurationSetting(account_settings, RACE);
            parseConfigurationSetting(account_settings, ORIENTATION);
            parseConfigurationSetting(account_settings, HEIGHT);
            parseConfigurationSetting(account_settings, AGE);
            parseConfigurationSetting(account_settings, SEARCH_DISTANCE);
            parseConfigurationSetting(account_settings, COUNTRIES);
            parseConfigurationSetting(account_settings, RELIGION);
            parseConfigurationSetting(account_settings, PROFESSION);
            parseConfigurationSetting(account_settings, ZODIAC);
            parseConfigurationSetting(account_settings, AGE_RANGES);
            parseConfigurationSetting(account_settings, HEIGHT_RANGES);
            parseConfigurationSetting(account_settings, NOTIFICATIONS);
            
            // Interests use the fields "id" and "interest" instead of key/display. If the array is
            // missing, getJSONArray throws and the whole parse is abandoned.
            JSONArray interests = account_settings.getJSONArray(INTERESTS);
            ArrayList<ConfigurationSetting> interestList = new ArrayList<ConfigurationSetting>();
            for(int c=0; c<interests.length(); c++) {
                JSONObject interest = interests.getJSONObject(c);
                interestList.add(new ConfigurationSetting(interest.getString("id"), interest.getString("interest")));
            }
            // Unlike the other settings, the interest list is stored even when it is empty.
            addConfig(INTERESTS, interestList);
            
            JSONObject costs = account_settings.getJSONObject("credit_costs");
            if(costs != null) {
                // Only the costs present in the JSON overwrite a price, and every other Billing
                // price keeps its previous value.
                if(costs.has("PRIORITY_MESSAGE"))
                    Billing.PRIORITY_MESSAGE.price = costs.getInt("PRIORITY_MESSAGE");
                if(costs.has("MESSAGE_PACKAGE"))
                    Billing.MESSAGE_PACKAGE.price = costs.getInt("MESSAGE_PACKAGE");
                if(costs.has("FEATURE_NEAR"))
                    Billing.FEATURE_NEAR.price = costs.getInt("FEATURE_NEAR");
                if(costs.has("FEATURE_COUNTRY"))
                    Billing.FEATURE_COUNTRY.price = costs.getInt("FEATURE_COUNTRY");
                if(costs.has("FEATURE_WORLD"))
                    Billing.FEATURE_WORLD.price = costs.getInt("FEATURE_WORLD");
            }
            
            // This inner try keeps a provider error from aborting the upgrade check. For example,
            // if "friends" is missing, that list keeps only its Contacts entry and parsing
            // continues.
            try {
                socialInviteProviders.clear();
                socialInviteProviders.add(new InviteProvider("address", "Contacts", null));
                JSONArray providers = account_settings.getJSONObject("providers").getJSONArray("contacts");
                if(providers != null) {
                    for(int i=0; i<providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        
                        String key = provider.getString("key");
                        String display = provider.getString("display");
                        String icon = provider.getString("icon");

                        socialInviteProviders.add(new InviteProvider(key, display, icon));
                    }
                }
                
                socialFriendsProviders.clear();
                socialFriendsProviders.add(new InviteProvider("address", "Contacts", null));
                providers = account_settings.getJSONObject("providers").getJSONArray("friends");
                if(providers != null) {
                    for(int i=0; i<providers.length(); i++) {
                        JSONObject provider = providers.getJSONObject(i);
                        String key = provider.getString("key");
                        String display = provider.getString("display");
                        String icon = provider.getString("icon");

                        socialFriendsProviders.add(new InviteProvider(key, display, icon));
                    }
                }
            } catch(Exception ex) { }
            
            // Check for upgrades
            JSONObject upgrades = obj.getJSONObject("upgrade").getJSONObject("android");
            // The installed package's versionCode is compared against the server's
            // "latest_version" and "min_version".
            PackageInfo pinfo = Conf.appContext.getPackageManager().getPackageInfo(Conf.appContext.getPackageName(), 0);
            if(pinfo.versionCode < upgrades.getInt("latest_version")) {
                final String upgradeUrl = upgrades.getString("upgrade_url");
                // Example: installed 11, latest 12, min 10 gives an optional prompt, while
                // installed 9 against the same values gives a required one.
                final boolean mustUpgrade = (pinfo.versionCode < upgrades.getInt("min_version"));
                
                // A required prompt shows on every parse, but an optional one shows at most once
                // per day through "nextVersionCheck". Either prompt needs a current activity to
                // attach to.
                if(Conf.currentActivity != null && (mustUpgrade || UserPrefs.getLong("nextVersionCheck", 0) < System.currentTimeMillis())) {
                    // 24 * 60 * 60 * 1000 = 86,400,000 ms, which pushes the next optional prompt a
                    // day ahead.
                    UserPrefs.putLong("nextVersionCheck", System.currentTimeMillis() + 24 * 60 * 60 * 1000);
                    
                    (new AlertDialog.Builder(Conf.currentActivity)
                    .setTitle(mustUpgrade ? "Required Update" : "Update Available")
                    .setMessage(mustUpgrade ? "A required update for ON.com is available, please upgrade to continue using the app." :
                        "An update is available for ON.com, upgrade to get the newest features and bugfixes!")
                    .setPositiveButton("Upgrade", new DialogInterface.OnClickListener() {
                        // The upgrade URL opens through an ACTION_VIEW intent started from the
                        // current activity.
                        public void onClick(DialogInterface dialog, int which) {
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(upgradeUrl));
                            Conf.currentActivity.startActivity(i);
                        }
                    })
                    .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // For a required update, Close finishes the current activity instead
                            // of letting the user continue.
                            if(mustUpgrade)
                                Conf.currentActivity.finish();
                        }
                    })
                    .create()).show();
                }
            }
                       
            // The config is saved only after every earlier step succeeded, so a configuration
            // whose "upgrade" section is missing is never stored.
            if(write)
                UserPrefs.putString(LAST_KNOWN_CONFIG_KEY, config);
        } catch (Exception ex) {
        }        
    }
    
    /**
     * If reading stops partway, the entries parsed so far are kept and the stack trace is printed.
     * A missing or empty array leaves the previous list untouched.
     */
    private static void parseConfigurationSetting(JSONObject settings, String key) {
        final ArrayList<ConfigurationSetting> list = new ArrayList<ConfigurationSetting>();
        try {
            final JSONArray json = settings.getJSONArray(key);
            for(int i=0; i<json.length(); i++) {
                list.add(new ConfigurationSetting(json.getJSONObject(i)));
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        if(list.size() > 0)
            addConfig(key, list);
    }

    /**
     * Returns the index of the first key that matches case-insensitively. Both "not found" and
     * "unknown setting" (a null list throws inside the try) return 0, which cannot be told apart
     * from the first item.
     */
    public static int positionOfKey(String key, String value) {
        try {
            List<ConfigurationSetting> list = getConfig(key);

            for (int v = 0; v < list.size(); v++)
                if (list.get(v).key.equalsIgnoreCase(value))
                    return v;
        } catch (Exception ex) {
        }
        return 0;
    }

    public static String keyForPosition(String key, int value) {
        try {
            List<ConfigurationSetting> list = getConfig(key);
            // Out-of-range positions and unloaded settings both give null.
            if (value < 0 || value >= list.size())
                return null;
            return list.get(value).key;
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * This is the reverse of getDisplay. It matches display text case-insensitively and returns
     * null when nothing matches.
     */
    public static String keyForDisplay(String key, String value) {
        try {
            List<ConfigurationSetting> list = getConfig(key);

            for (ConfigurationSetting setting : list)
                if (setting.display.equalsIgnoreCase(value))
                    return setting.key;
        } catch (Exception ex) {
        }
        return null;
    }

    public static String getConfigDisplay(String key) {
        // Five settings get fixed labels, and any other key falls through to Util.capFirst. A null
        // key throws here.
        if (key.equalsIgnoreCase(BODY_TYPE))
            return "Body Type";
        else if (key.equalsIgnoreCase(MARITAL_STATUS))
            return "Relationship";
        else if (key.equalsIgnoreCase(AGE_RANGES))
            return "Age";
        else if (key.equalsIgnoreCase(HEIGHT_RANGES))
            return "Height";
        else if (key.equalsIgnoreCase(INTERESTS))
            return "Interested In";
        else
            return Util.capFirst(key);
    }

    /**
     * Returns an empty string when the value is not found. For a setting that has not been loaded,
     * it first prints a stack trace from the null list.
     */
    public static String getDisplay(String key, String value) {
        try {
            List<ConfigurationSetting> list = getConfig(key);

            for (int v = 0; v < list.size(); v++) {
                ConfigurationSetting setting = list.get(v);
                if (setting.key.equalsIgnoreCase(value))
                    return setting.display;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    public static ArrayAdapter<CharSequence> getConfigAdapter(Context context, String key) {
        // The default overload uses the profile spinner item layout and the platform's dropdown
        // item layout.
        return getConfigAdapter(context, key, R.layout.edit_profile_spinner_item, android.R.layout.simple_spinner_dropdown_item);
    }

    /**
     * Items are added in list order, so a spinner position lines up with positionOfKey and
     * keyForPosition. A setting that has not been loaded produces an empty adapter.
     */
    public static ArrayAdapter<CharSequence> getConfigAdapter(Context context, String key, int spinnerItem, int dropdownItem) {
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(context, spinnerItem);
        adapter.setDropDownViewResource(dropdownItem);
        List<ConfigurationSetting> list = getConfig(key);
        if (list != null)
            for (ConfigurationSetting setting : list) {
                adapter.add(setting.display);
            }
        return adapter;
    }

    public static List<ConfigurationSetting> getConfig(String key) {
        // Returns null for a key that has not been loaded yet.
        return configuration.get(key);
    }

    public static void addConfig(String key, List<ConfigurationSetting> settingsList) {
        configuration.put(key, settingsList);
    }

    public static enum ShareProvider { facebook, twitter };
    
}
