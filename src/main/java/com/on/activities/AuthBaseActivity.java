/*
 * Adds Facebook sign-in and a shared error label to activities built on ExternalBaseActivity. A
 * click on the chosen button fetches a Facebook token; facebookRegister then shows a loading
 * popup, adds location data and sends a register request, passing the result to loginSuccess and
 * its errors to errorText. onResume must run before any error method, because it binds errorText.
 */
package com.on.activities;

import android.view.View;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AuthorizationRequest;
import com.on.api.result.AuthorizationResult;
import com.on.model.APIError;
import com.on.utils.FacebookUtils;
import com.on.utils.Geo;

import java.util.List;

public class AuthBaseActivity extends ExternalBaseActivity
{
	/**
	 * Bound in onResume from the layout's error view and null until then.
	 */
	private TextView errorText;
	
	@Override
	protected void onResume()
	{
		super.onResume();
		errorText = (TextView)findViewById(R.id.error);
		hideErrors();
	}
	
	protected void setupFacebookButton(int id)
	{
		View facebookButton = findViewById(id);
		facebookButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				FacebookUtils.getAuth(AuthBaseActivity.this, new FacebookUtils.FacebookAuthCB(){
					@Override
					public void gotAuth(String auth) 
					{
						facebookRegister(auth);
					}
				});
			}});
	}
	
	protected void facebookRegister(String code)
	{
		// A null token stops here, with no popup and no request.
		if(code != null)
		{
			showPopupLoading();
			
			final API.APICallback<AuthorizationResult> apiCallback = new API.APICallback<AuthorizationResult>()
			{
				@Override
				public void gotAPI(AuthorizationResult apiResult) 
				{
					hideLoading();
					loginSuccess(apiResult);
					App.logEvent(Conf.EVENT_LOGIN);
					// Runs even when the error list is null, so after every reply the label is
					// shown, possibly empty.
					showErrors(apiResult.error);
				}

				@Override
				public void requestFailed() {hideLoading();}
			};
			
			final AuthorizationRequest auth = new AuthorizationRequest();
			auth.put("fb_access", code);
			// Each gotGeo variant sends the request itself, with the location fields it received.
			Geo.getGeo(this, new Geo.GotGeoCB(){
				@Override
				public void gotGeo(int geoId) 
				{
					auth.put("geo_id", "" + geoId);
					App.api.register(auth, apiCallback);
				}
				@Override
				public void gotGeo(double la, double lo) 
				{
					auth.put("latitude", "" + la);
					auth.put("longitude", "" + lo);
					App.api.register(auth, apiCallback);
				}});
		}
	}
	
	protected void hideErrors()
	{
		errorText.setVisibility(View.GONE);
	}
	
	protected void showError(String error)
	{
		errorText.setText(error);
		errorText.setVisibility(View.VISIBLE);
	}
	
	protected void showErrors(List<APIError> errors)
	{
		// Cleared first so messages from an earlier reply do not remain. Only the last index skips
		// the newline, so messages "a", "b", null give "a\nb\n".
		errorText.setText("");
		if(errors != null)
		{
			for(int i = 0; i < errors.size(); i++)
			{
				final APIError error = errors.get(i);
				if(error.message != null)
				{
					if(i == errors.size() - 1)
						errorText.setText(errorText.getText().toString() + error.message);
					else
						errorText.setText(errorText.getText().toString() + error.message + "\n");
				}
			}
		}
		errorText.setVisibility(View.VISIBLE);
	}
}
