/*
 * Builds an AuthorizationRequest from the two fields and sends it through App.api, with a loading
 * popup that each of the three callbacks closes. A successful answer logs the login event and goes
 * to loginSuccess; error lists and failed requests are shown on screen instead.
 */
package com.on.activities;

import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AuthorizationRequest;
import com.on.api.result.AuthorizationResult;
import com.on.model.APIError;

import java.util.List;

/**
 * Signs in with e-mail and password, or with Facebook. Server errors show in R.id.error.
 */
public class LoginActivity extends AuthBaseActivity {

	private EditText emailEditText;
	private EditText passwordEditText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		emailEditText = (EditText) findViewById(R.id.email);
		passwordEditText = (EditText) findViewById(R.id.password);
		passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

		setTitle(getString(R.string.nav_log_in));

		setupFacebookButton(R.id.facebook_button);

		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		// Clears messages left from an earlier attempt, so only this attempt's outcome shows.
		hideErrors();

		AuthorizationRequest auth = new AuthorizationRequest();
		// Only the e-mail is trimmed; spaces in a password are kept as typed.
		auth.loginParams(emailEditText.getText().toString().trim(), passwordEditText.getText().toString());

		showPopupLoading();
		App.api.login(auth, new API.APICallback<AuthorizationResult>() {
			@Override
			public void gotAPI(AuthorizationResult result) {
				hideLoading();
				App.logEvent(Conf.EVENT_LOGIN);
				// loginSuccess returns without signing in when the result carries no auth token.
				loginSuccess(result);
			}

			@Override
			public boolean apiError(List<APIError> errors) {
				hideLoading();
				showErrors(errors);
				return true;
			}

			@Override
			public void requestFailed() {
				hideLoading();
				// A request that never reached the server gets the connection hint, not a server
				// message.
				showError(getString(R.string.check_your_internet));
			}
		});
	}
}
