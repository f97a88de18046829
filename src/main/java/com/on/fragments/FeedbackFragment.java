/*
 * Sends the user's typed feedback to the API, followed by device details and, when it can be read,
 * the app version. A loading popup covers the request. Success shows a thanks toast and closes the
 * screen; failure keeps the text so the user can send again.
 */
package com.on.fragments;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.on.android.App;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.APIResult;

public class FeedbackFragment extends BaseFragment {
    private EditText text;
    private Button send;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.feedback, container, false);

        text = (EditText)findViewById(R.id.text);
        send = (Button)findViewById(R.id.send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One line per detail, each ending in a newline, so they are appended directly
                // after the feedback text.
                String deviceInfo =
                        "DeviceManufacturer = " + Build.MANUFACTURER + "\n" +
                        "DeviceModel = " + Build.MODEL + "\n" +
                        "AndroidVersion = " + Build.VERSION.RELEASE + "\n";

                // If the package info lookup fails, the version line is left out and the feedback
                // is still sent.
                try {
                    PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                    deviceInfo += "App Version: " + pinfo.versionName + " (v" + pinfo.versionCode + ")\n";
                } catch (Exception e) {}

                showPopupLoading();

                // The message starts with "Feedback = " and the typed text, even when the text is
                // empty, then the device lines.
                App.api.submitFeedback("Feedback = " + text.getText().toString() + "\n" + deviceInfo, new API.APICallback<APIResult>() {
                    @Override
                    public void gotAPI(APIResult apiResult) {
                        hideLoading();

                        toast(getString(R.string.thanks_feedback_sent));
                        finish();
                    }

                    @Override
                    public void requestFailed() {
                        hideLoading();

                        // The screen stays open with the typed text kept, so tapping send again
                        // retries.
                        toast(getString(R.string.check_your_internet));
                    }
                });
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.feedback);
    }
}
