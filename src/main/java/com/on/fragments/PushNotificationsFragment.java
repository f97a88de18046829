/*
 * Lets the user turn push notification settings on and off and save them. Labels and keys come
 * from the notification configuration when the view is built. The current values are fetched on
 * each resume into two maps: one as loaded, one as edited. Each switch writes its new state into
 * the edited map, save sends that whole map and closes on success, and Back asks to save first
 * when the two maps differ.
 */
package com.on.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.on.android.App;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;
import com.on.api.result.NotificationsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PushNotificationsFragment extends BaseFragment {
    private ListView list;
    private Button saveButton;

    private NotificationsAdapter adapter = new NotificationsAdapter();
    /**
     * Rows to show, replaced by the notification configuration when one exists. It stays empty
     * otherwise, so the list shows no rows.
     */
    private List<Configuration.ConfigurationSetting> options = new ArrayList<Configuration.ConfigurationSetting>();

    /**
     * Current on/off state per setting key, changed by the switches and sent by save.
     */
    private HashMap<String,Boolean> values = new HashMap<String,Boolean>();
    /**
     * State as loaded from the server. Back compares values against it to decide whether to
     * prompt.
     */
    private HashMap<String,Boolean> original = new HashMap<String,Boolean>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        view = inflater.inflate(R.layout.push_notifications, container, false);

        list = (ListView)findViewById(R.id.list);
        list.setAdapter(adapter);

        saveButton = (Button)findViewById(R.id.save);
        saveButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                save();
            }
        });

        List<Configuration.ConfigurationSetting> config = Configuration.getConfig("notification");
        if(config != null){
            options = config;
            adapter.notifyDataSetChanged();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Both maps are emptied before loading, so every row shows unchecked until the result
        // arrives.
        original.clear();
        values.clear();

        showPopupLoading();
        App.api.getNotificationOptions(new API.APICallback<NotificationsResult>() {

            @Override
            public void gotAPI(NotificationsResult apiResult) {
                hideLoading();
                // Both maps get the same data, so a fresh load has no unsaved changes.
                original.putAll(apiResult.getNotifications());
                values.putAll(apiResult.getNotifications());

                adapter.notifyDataSetChanged();
            }

            @Override
            public void requestFailed() {
                hideLoading();
                // If loading fails, the screen closes rather than showing settings it could not
                // read.
                toast("Unable to load notification settings...");
                finish();
            }
        });

    }

    @Override
    public String getTitle(){
        return getString(R.string.push_notifications);
    }

    private void save(){
        // Only keys present in values are sent, meaning those loaded from the server or toggled.
        // For example, {a: true} becomes {a: YesNo.fromBoolean(true)}.
        HashMap<String, Configuration.YesNo> params = new HashMap<String, Configuration.YesNo>();
        for(String key: values.keySet()){
            params.put(key, Configuration.YesNo.fromBoolean(values.get(key)));
        }

        showPopupLoading();
        App.api.setNotificationOptions(params, new API.APICallback<APIResult>() {

            @Override
            public void gotAPI(APIResult apiResult) {
                hideLoading();

                // The screen closes only on success. After a failure the edits stay and a message
                // is shown.
                finish();
            }

            @Override
            public void requestFailed() {
                hideLoading();
                toast("Save failed");
            }
        });
    }

    ///
    /// BACK BUTTON
    ///

    private void promptIfNeeded(){
        boolean prompt = false;
        // Only keys in values are checked. If a was loaded as false and toggled to true, the
        // prompt appears; otherwise the screen closes at once.
        for(String key: values.keySet()){
            if(values.get(key) != original.get(key)){
                prompt = true;
                break;
            }
        }

        if(prompt){
            promptForSave();
        }
        else{
            finish();
        }
    }

    private void promptForSave(){
        new AlertDialog.Builder(activity)
            .setTitle(R.string.save_changes)
            .setMessage(R.string.unsaved_changed_will_be_lost)
            .setNegativeButton(R.string.dont_save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            })
            .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    save();
                }
            })
            .create().show();
    }

    /**
     * Back is always consumed, so leaving goes through the unsaved-changes check.
     */
    @Override public boolean handleBackButton() {
        promptIfNeeded();
        return true;
    }

    private class NotificationsAdapter extends BaseAdapter {

        private final int padding;

        public NotificationsAdapter() {
            // Vertical padding is computed once and applied only to newly created switches.
            padding = pixels(10);
        }

        @Override public int getCount() {
            return options.size();
        }
        @Override public Configuration.ConfigurationSetting getItem(int position) {
            return options.get(position);
        }
        @Override public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view is always a Switch, because this adapter creates only Switch rows.
            Switch row = (Switch)convertView;
            if (row == null) {
                row = new Switch(list.getContext());
                row.setPadding(0, padding, 0, padding);
            }

            final Configuration.ConfigurationSetting setting = getItem(position);
            if (setting != null) {
                row.setText(setting.display);
                // The listener of the row's earlier setting goes first, so it records nothing here.
                row.setOnCheckedChangeListener(null);
                // A key missing from values, for example before loading finishes, shows as off.
                row.setChecked(values.containsKey(setting.key) ? values.get(setting.key) : false);
                row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The setting is captured at bind time, so each toggle writes to the key
                        // of the row's current setting.
                        values.put(setting.key, isChecked);
                    }
                });
            }

            return row;
        }
    }
}
