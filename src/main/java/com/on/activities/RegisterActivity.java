/*
 * Collects name, email, password, birthday and gender from a sign-up form, adds a location from
 * Geo, and sends it all to the registration API. On success it logs a sign-up event, passes the
 * result to loginSuccess and then calls uploadProfilePhoto. The birthday is kept in mYear, mMonth
 * and mDay: the date picker dialog writes them, updateDisplay shows them in the field, and the
 * register button reads them. The profile photo is taken in CameraActivity and shown from
 * Conf.getImageData() when that activity returns.
 */
package com.on.activities;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.request.AuthorizationRequest;
import com.on.api.result.AuthorizationResult;
import com.on.model.APIError;
import com.on.utils.Geo;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class RegisterActivity extends AuthBaseActivity {
    /**
     * Request code that onActivityResult checks to know that a result came from the camera screen.
     */
    private static final int CAMERA_PHOTO_REQUEST = 7000;

    /**
     * Id passed to showDialog and matched in onCreateDialog to build the date picker.
     */
    private static final int DATE_DIALOG_ID = 0;

    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText nameEditText;
    private EditText dateTextView;
    private RadioButton maleRadioButton;
    private ImageView photo;

    private TextView termsText;

    /**
     * The birthday starts on January 1 of the current year minus 18; mMonth is zero-based, as
     * Calendar months are.
     */
    private int mYear = Calendar.getInstance().get(Calendar.YEAR) - 18;
    private int mMonth = Calendar.JANUARY;
    private int mDay = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register);

        nameEditText = (EditText) findViewById(R.id.name);
        emailEditText = (EditText) findViewById(R.id.email);
        passwordEditText = (EditText) findViewById(R.id.password);
        dateTextView = (EditText) findViewById(R.id.birthday);
        maleRadioButton = (RadioButton) findViewById(R.id.male);
        photo = (ImageView) findViewById(R.id.photo);
        termsText = (TextView) findViewById(R.id.terms);

        // Hides the typed characters of the password.
        passwordEditText.setTransformationMethod(new PasswordTransformationMethod());

        setTitle(getString(R.string.sign_up_1));

        termsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(RegisterActivity.this, WebActivity.class);
                i.putExtra("title", getString(R.string.terms_and_conditions));
                i.putExtra("url", getString(R.string.terms_url));
                startActivity(i);
            }
        });

        // show the date picker when the birthday field is touched
        dateTextView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressWarnings("deprecation")
            public boolean onTouch(View view, MotionEvent event) {
                // onCreateDialog builds the dialog for this id. Returning false leaves the touch
                // to the EditText's own handling.
                showDialog(DATE_DIALOG_ID);
                return false;
            }
        });

        photo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result is handled in onActivityResult under CAMERA_PHOTO_REQUEST.
                startActivityForResult(CameraActivity.class, CAMERA_PHOTO_REQUEST);
            }
        });

        setupFacebookButton(R.id.facebook_button);

        findViewById(R.id.register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears errors from an earlier attempt before a new request is built.
                hideErrors();

                final AuthorizationRequest auth = new AuthorizationRequest();
                auth.put("name", nameEditText.getText().toString());
                auth.put("password", passwordEditText.getText().toString());
                // mMonth is zero-based, so it gets 1 added, and no fields are zero-padded: with
                // mMonth 2 and mDay 5 the text after the year is "-3-5".
                auth.put("birthday", String.format("%d-%d-%d", mYear, mMonth + 1, mDay));
                auth.put("email", emailEditText.getText().toString());
                // If the male button is not checked, the gender is sent as "WOMAN".
                auth.put("gender", maleRadioButton.isChecked() ? "MAN" : "WOMAN");

                // Geo supplies either a geo id or coordinates. Each callback adds its own location
                // fields to the same request and then sends it.
                Geo.getGeo(RegisterActivity.this, new Geo.GotGeoCB() {

                    @Override
                    public void gotGeo(int geoId) {
                        auth.put("geo_id", "" + geoId);
                        sendRegistrationAPI(auth);
                    }

                    @Override
                    public void gotGeo(double latitude, double longitude) {
                        auth.put("latitude", "" + latitude);
                        auth.put("longitude", "" + longitude);
                        sendRegistrationAPI(auth);
                    }

                });
            }
        });

        updateDisplay();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == CAMERA_PHOTO_REQUEST && resultCode == RESULT_OK) {
            // Only on RESULT_OK; a cancelled camera screen leaves the current image in place.
            photo.setImageBitmap(Conf.getImageData());
        }
    }

    /**
     * Shows a loading popup and calls App.api.register; each of the three callback outcomes hides
     * the loading popup.
     */
    private void sendRegistrationAPI(final AuthorizationRequest auth) {
        showPopupLoading();
        App.api.register(auth, new API.APICallback<AuthorizationResult>() {

            @Override
            public void gotAPI(AuthorizationResult result) {
                hideLoading();
                App.logEvent(Conf.EVENT_SIGNUP);
                // The photo upload starts only after loginSuccess has stored the new account's
                // session, so that the upload is signed in.
                loginSuccess(result);
                uploadProfilePhoto();
            }

            @Override
            public boolean apiError(List<APIError> errors) {
                // Server-side validation errors are shown through showErrors.
                showErrors(errors);
                hideLoading();
                return true;
            }

            @Override
            public void requestFailed() {
                hideLoading();
                // A failed request is reported to the user as a connectivity problem.
                showError(getString(R.string.check_your_internet));
            }
        });
    }

    /**
     * update the date in the birthday EditText
     */
    private void updateDisplay() {
        // Shows the locale's month name, then the day and the year; for example, mMonth 0 and mDay
        // 1 give "January 1, " followed by the year in an English locale.
        dateTextView.setText(new StringBuilder()

                .append(new DateFormatSymbols(Locale.getDefault()).getMonths()[mMonth]).append(" ").append(mDay).append(", ")
                .append(mYear));
    }

    /**
     * the callback received when the user "sets" the date in the dialog
     */
    private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

        // The dialog reports a zero-based month, the same form as mMonth, so it is stored
        // unchanged.
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;
            updateDisplay();
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // The picker opens with the stored birthday. Any other id returns null.
        switch (id) {
        case DATE_DIALOG_ID:
            return new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }
}
