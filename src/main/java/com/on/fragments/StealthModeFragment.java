/*
 * Shows whether the account visits in stealth mode and lets the user change it. refresh loads the
 * account info and sets the switch, and onPause sends the new visit type if it changed. When the
 * account info carries a visit-type block, the block is shown instead: its success reloads and its
 * failure closes the fragment.
 */
package com.on.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import com.on.android.App;
import com.on.android.Configuration;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AccountInfoRequest;
import com.on.api.result.AccountInfoResult;
import com.on.model.BlockType;

public class StealthModeFragment extends BaseFragment {

	private Switch checkbox;
	
	/**
	 * Visit type from the last successful load; it stays null until then, which keeps onPause from
	 * sending anything.
	 */
	private Configuration.StealthType originalType = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setShowNavbar(false);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.stealth_mode, container, false);
		checkbox = (Switch) findViewById(R.id.stealth_enabled);
		// Fetches again each time the view is created.
		refresh();
		return view;
	}

	@Override
	public String getTitle() {
		return getString(R.string.privacy_settings_2);
	}

	/**
	 * Sends the visit type on pause only when the switch differs from the loaded value, and
	 * nothing while no value has loaded; the response is ignored.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Configuration.StealthType type = Configuration.StealthType.REGULAR;
		if (checkbox.isChecked()) {
			type = Configuration.StealthType.STEALTH;
		}

		if (originalType != null && type != originalType) {
			App.api.setAccountInfo(new AccountInfoRequest("visit_type", type
					.toString()), new API.DummyCallback<>());
		}
	}

	public void refresh() {
		showPopupLoading();
		App.api.getAccountInfo(new API.APICallback<AccountInfoResult>() {

			@Override
			public void gotAPI(AccountInfoResult apiResult) {
				hideLoading();
				// A block leaves originalType unset, so leaving through the block's failure sends
				// no change.
				if (apiResult.visit_type_block != null) {
					BlockType block = apiResult.visit_type_block;
					block.successRunnable = new Runnable() {
					    
						@Override
						public void run() {
						    refresh();
						}
					};
					block.failureRunnable = new Runnable() {

						@Override
						public void run() {
							finish();
						}
					};
					block.show(activity);
				} else {
					originalType = apiResult.visit_type;
					// Only STEALTH checks the switch; e.g. loaded REGULAR, then checked by the
					// user, makes onPause send STEALTH.
					checkbox.setChecked(apiResult.visit_type == Configuration.StealthType.STEALTH);
				}
			}

			@Override
			public void requestFailed() {
				hideLoading();
			}
		});
	}
}
