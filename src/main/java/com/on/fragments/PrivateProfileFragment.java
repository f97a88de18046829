/*
 * Shows one switch for whether the profile is private. The switch is loaded from the account
 * settings when the view is created. A change is sent only when the fragment pauses, and only if
 * the chosen type differs from the loaded one.
 */
package com.on.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.on.android.App;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.AccountSettingsResult;
import com.on.model.User;

import java.util.HashMap;

public class PrivateProfileFragment extends BaseFragment {
    private Switch privateProfileEnabled;
    /**
     * Stays null until the settings load succeeds.
     */
    private User.ProfileType originalType = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.private_profile, container, false);

        privateProfileEnabled = (Switch) findViewById(R.id.private_profile_enabled);

        showPopupLoading();
        App.api.getAccountSettings(new API.APICallback<AccountSettingsResult>() {
            @Override
            public void gotAPI(AccountSettingsResult accountSettings) {
                hideLoading();
                originalType = accountSettings.profile_type;
                // Any loaded type other than PRIVATE shows the switch off.
                privateProfileEnabled.setChecked(accountSettings.profile_type == User.ProfileType.PRIVATE);
            }

            @Override
            public void requestFailed() {
                hideLoading();
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.privacy_settings_2);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Off always maps to PUBLIC. An unchecked switch over a loaded type that is neither
        // PRIVATE nor PUBLIC therefore differs and is sent.
        User.ProfileType newType = privateProfileEnabled.isChecked() ?
                User.ProfileType.PRIVATE :
                User.ProfileType.PUBLIC;

        // If loading failed, originalType is null and nothing is sent: the switch shows no setting.
        if (originalType != null && newType != originalType) {
            HashMap<String, String> params = new HashMap<>();
            params.put("profile_type", newType.toString());

            // The reply is ignored. originalType is not updated here, so every later pause sends
            // the same change again.
            App.api.setAccountSettings(params, new API.DummyCallback<>());
        }
    }
}
