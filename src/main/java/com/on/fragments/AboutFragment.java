/*
 * Shows an about screen with the navigation bar hidden and a label reading "Version: " plus the
 * app's versionName from the package manager. If the package lookup or the label update throws,
 * the fragment calls finish().
 */
package com.on.fragments;

import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.on.android.R;

public class AboutFragment extends BaseFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState) ;

        setShowNavbar(false) ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.about, container, false);
        try {
            PackageInfo pinfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0) ;

            ((TextView) findViewById(R.id.version)).setText("Version: "+pinfo.versionName) ;
        } catch (Exception e) {
            // Any failure while reading the package info or setting the label ends the fragment
            // instead of showing it.
            finish() ;
        }

        return view ;
    }

    @Override
    public String getTitle() {
        return getString(R.string.about_on) ;
    }
}
