/*
 * Shows the image held in Conf for captioning and posts it. The post button writes the image to a
 * JPEG file and uploads it on a background thread with the caption, tagged users, optional
 * coordinates and chosen share targets. The screen then closes, after a one-time tip dialog on the
 * first post. The Twitter and Facebook switches start an auth flow when turned on and switch back
 * off when auth or Facebook publish permission is not obtained. The upload and a timer share
 * Conf.photoUploading: the timer drives a progress notification until the API answers, and the
 * notification ends at 100 either once the posted media is fetched or with a failure title.
 */
package com.on.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.Session;
import com.facebook.SessionState;
import com.on.android.App;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.MediaCache;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.PostMediaResult;
import com.on.model.Media;
import com.on.model.User;
import com.on.model.suggestion.UserSuggestion;
import com.on.utils.FacebookUtils;
import com.on.utils.ProgressNotificationCreator;
import com.on.utils.ShareSettings;
import com.on.utils.TwitterUtils;
import com.on.utils.Util;
import com.on.view.SuggestionEditText;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.mime.TypedFile;

public class PostMediaFragment extends BaseFragment {
    /**
     * Hosts the Twitter auth flow. onResume and handleBackButton hide it whenever it is left
     * visible.
     */
    private WebView webView;
    private ImageView picView;
    private SuggestionEditText caption;
    private Switch twitterCheck, facebookCheck, geoCheck;
    private TextView geoCity;
    /**
     * Captured once from Conf.geoLocation in onCreateView and otherwise left at 0. When no
     * location is known, the geo switch is disabled, so these zeros are never chosen by the user.
     */
    private double latitude = 0D, longitude = 0D;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setShowNavbar(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.post_media, container, false);

        picView = (ImageView) findViewById(R.id.pic);
        webView = (WebView) findViewById(R.id.web_view);
        caption = (SuggestionEditText) findViewById(R.id.caption);
        geoCheck = (Switch) findViewById(R.id.geotagged);
        twitterCheck = (Switch) findViewById(R.id.twitter);
        facebookCheck = (Switch) findViewById(R.id.facebook);
        geoCity = (TextView) findViewById(R.id.geotag_city);

        caption.searchAll = false;

        // The same Conf image is read again by postImage and later cleared by the progress timer,
        // so it must still be present when the post button is pressed.
        picView.setImageBitmap(Conf.getImageData());

        // postImage runs before onetimeTutorial, because the tutorial may finish the fragment at
        // once. This order ensures the switch states are saved and the upload thread is started
        // first.
        findViewById(R.id.post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postImage();
                onetimeTutorial();
            }
        });

        twitterCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only turning the switch on does anything. A successful auth needs no action
                // here, since the switch simply stays on.
                if (isChecked) {
                    TwitterUtils.getInstance().getAuth(webView, new TwitterUtils.TwitterAuthCB() {
                        @Override
                        public void gotAuth(String authToken, String authVerifier) {
                            // Either value being null counts as a failed auth. The reset is posted
                            // with runOnUiThread because it touches views.
                            if (authToken == null || authVerifier == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(getString(R.string.twitter_auth_unsuccessful));
                                        twitterCheck.setChecked(false);
                                    }
                                });
                            }
                        }
                    });
                }
            }
        });

        facebookCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Facebook is a two-step check: first a login token, then a publish-permission
                    // request. Failure at either step turns the switch back off.
                    FacebookUtils.getAuth(activity, new FacebookUtils.FacebookAuthCB() {
                        @Override
                        public void gotAuth(String token) {
                            if (token == null) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        toast(getString(R.string.facebook_auth_unsuccessful));
                                        facebookCheck.setChecked(false);
                                    }
                                });
                            } else {
                                FacebookUtils.requestWritePermissions(activity, new Session.StatusCallback() {
                                    @Override
                                    public void call(Session session, SessionState state, Exception exception) {
                                        // This callback runs for any session state change, so the
                                        // permission is checked directly rather than trusting the
                                        // state argument.
                                        if (!FacebookUtils.hasPublishPermissions()) {
                                            toast(getString(R.string.facebook_permissions_unsuccessful));
                                            facebookCheck.setChecked(false);
                                        }
                                    }
                                });
                            }
                        }
                    });
                } else {
                    // Turning Facebook off is saved immediately. Turning it on is saved only when
                    // posting.
                    ShareSettings.setFacebook(false);
                }
            }
        });

        // Saved states are restored after the listeners are attached. A saved true therefore fires
        // the listener and starts that auth flow again whenever the view opens.
        facebookCheck.setChecked(ShareSettings.getFacebook());
        twitterCheck.setChecked(ShareSettings.getTwitter());

        geoCity.setText("");
        // The label is cleared first so that unchecking empties it. It shows Conf.geo.display only
        // while checked and only when Conf.geo exists.
        geoCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                geoCity.setText("");
                if (isChecked && Conf.geo != null) {
                    geoCity.setText(Conf.geo.display);
                }
            }
        });

        // The listener above is already attached, so checking the switch here also fills in the
        // city label.
        if (Conf.geoLocation != null) {
            latitude = Conf.geoLocation.getLatitude();
            longitude = Conf.geoLocation.getLongitude();
            geoCheck.setChecked(true);
        } else {
            geoCheck.setEnabled(false);
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A web view left visible from an earlier auth attempt is hidden again when the fragment
        // resumes.
        if (webView.getVisibility() == View.VISIBLE) {
            webView.setVisibility(View.GONE);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.post_image);
    }

    /**
     * Picks a storage folder and a file name on the UI thread. It then starts a thread that
     * writes, announces and uploads the file. The share settings are saved and a toast is shown
     * without waiting for that thread.
     */
    private void postImage() {
        App.logEvent(Conf.EVENT_UPLOAD_PHOTO);

        // The folder is chosen in three tiers. The Pictures subfolder is used if it already
        // exists. Otherwise, if the external storage root exists, the same subfolder is built from
        // that root and created. Otherwise the app's private files directory is used.
        File storageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "ON.com");
        if (!storageDir.exists()) {
            if (Environment.getExternalStorageDirectory().exists()) {
                storageDir = new File(Environment.getExternalStorageDirectory() + "/"
                        + Environment.DIRECTORY_PICTURES + "/ON.com");
                storageDir.mkdirs();
            } else {
                storageDir = activity.getFilesDir();
            }
        }

        // The name uses whole seconds. For example, currentTimeMillis 1700000000456 gives
        // post_1700000000.jpg in the chosen folder.
        final String filename = storageDir.toString() +
                "/post_" + (System.currentTimeMillis() / 1000) + ".jpg";
        final File uploadFile = new File(filename);

        // Compression, the media scan and the upload call all run off the UI thread. The switches
        // and caption are read from this thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Bitmap image = Conf.getImageData();

                    FileOutputStream out = new FileOutputStream(uploadFile);
                    // Writes the image as JPEG at quality 90. The log line below reports the size
                    // in megabytes, so a 1572864-byte file logs 1.5.
                    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();

                    l("JPG90: " + (uploadFile.length() / (float) (1024 * 1024)));

                    // Broadcasts a media-scanner request for the new file so that it appears among
                    // the device's pictures.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(uploadFile);
                    intent.setData(contentUri);
                    Conf.appContext.sendBroadcast(intent);

                    Editable buf = caption.getText();
                    String captionText = buf.toString();

                    // Each mention span becomes "userId:trimmedText," with a trailing comma. For
                    // example, user 12 spanning " ann " gives "12:ann,". With no spans the string
                    // stays empty.
                    String userTags = "";
                    final UserSuggestion.UserSuggestionSpan[] userSpans = buf.getSpans(0, buf.length(), UserSuggestion.UserSuggestionSpan.class);
                    if (userSpans.length > 0) {
                        for (UserSuggestion.UserSuggestionSpan span : userSpans) {
                            String text = buf.subSequence(buf.getSpanStart(span), buf.getSpanEnd(span)).toString();
                            userTags += span.user.id + ":" + text.trim() + ",";
                        }
                    }

                    // Holds the names of the checked share targets, which are joined into one
                    // string for the upload.
                    ArrayList<String> shareProviders = new ArrayList<>();

                    if (twitterCheck.isChecked()) {
                        shareProviders.add(Configuration.ShareProvider.twitter.toString());
                    }

                    if (facebookCheck.isChecked()) {
                        shareProviders.add(Configuration.ShareProvider.facebook.toString());
                    }

                    // The notification appears at 0 right away; the first timer tick comes only
                    // after one second.
                    final NotificationCompat.Builder notificationBuilder = ProgressNotificationCreator.getProgressNotification(
                            activity, Conf.appContext.getString(R.string.uploading_photo)
                    );
                    ProgressNotificationCreator.showProgressNotification(activity, notificationBuilder, 0);
                    // This is simulated progress. From the first tick, 1 s after scheduling, it
                    // adds 3 per second up to 51, then 2 up to 81, then 1, and it caps at 95 after
                    // about 46 ticks. 100 is shown once the posted media has been fetched, or with
                    // the failure.
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        private int progress = 0;

                        @Override
                        public void run() {
                            // The bitmap was already read at the top of this thread, so each tick
                            // can release the shared image. Later ticks simply repeat the call.
                            Conf.clearImageData();

                            // The timer cancels itself on the first tick that sees the flag false,
                            // whether the upload succeeded or failed.
                            if (!Conf.photoUploading) {
                                timer.cancel();
                            } else {
                                int delta = 3;
                                if (progress > 50) {
                                    delta = 2;
                                }
                                if (progress > 80) {
                                    delta = 1;
                                }

                                progress = Math.min(progress + delta, 95);

                                ProgressNotificationCreator.showProgressNotification(activity, notificationBuilder, progress);
                            }
                        }
                    }, 1000, 1000);

                    // The flag is set after scheduling, but the one-second initial delay means the
                    // first tick normally already sees it true.
                    Conf.photoUploading = true;

                    // Coordinates are sent as decimal strings only while the geo switch is
                    // checked; otherwise both are empty strings. Metadata is taken from
                    // Conf.imageMetadata.
                    App.api.uploadImage(
                            new TypedFile("image/jpeg", uploadFile),
                            API.MediaCategory.REGULAR,
                            captionText,
                            userTags,
                            geoCheck.isChecked() ? "" + latitude : "",
                            geoCheck.isChecked() ? "" + longitude : "",
                            Util.join(shareProviders),
                            Conf.imageMetadata,
                            new API.APICallback<PostMediaResult>() {
                                @Override
                                public void gotAPI(PostMediaResult result) {
                                    // Clearing the flag stops the timer on its next tick, so it
                                    // cannot overwrite the final notification state.
                                    Conf.photoUploading = false;

                                    // Conf.imageMetadata is cleared only on success. After a
                                    // failure it keeps its entries.
                                    Conf.imageMetadata.clear();

                                    // The notification reaches 100 only after the posted media has
                                    // been fetched by id.
                                    MediaCache.get(result.media_id, new MediaCache.GotMediaCB() {
                                        @Override
                                        public void gotMedia(Media mediaObject) {
                                            ProgressNotificationCreator.showProgressNotification(activity, notificationBuilder, 100);

                                            Conf.refreshLoggedInUser();

                                            // If the current fragment is a ProfileFragment showing
                                            // the logged-in user, it is asked to refresh and no
                                            // posted notification is shown. Any other fragment
                                            // fails the cast, the exception is swallowed, and
                                            // control falls through to the notification.
                                            try {
                                                // ugly hack to prompt refresh
                                                User post = ((ProfileFragment) Conf.currentFragment).getUser();
                                                if (post != null && post.id == Conf.currentUserId) {
                                                    ((ProfileFragment) Conf.currentFragment).promptRefresh();
                                                    return;
                                                }
                                            } catch (Exception e) {}

                                            // Tapping the posted notification opens the intent the
                                            // media object supplies for showing its profile.
                                            Intent contentIntent = mediaObject.getShowProfileIntent(Conf.appContext);

                                            ProgressNotificationCreator.showNotification(
                                                    Conf.appContext,
                                                    Conf.appContext.getString(R.string.image_posted),
                                                    Conf.appContext.getString(R.string.your_image_posted),
                                                    contentIntent
                                            );
                                        }
                                    });
                                }

                                @Override
                                public void requestFailed() {
                                    Conf.photoUploading = false;
                                    // The progress gives way to the failure, which can be swiped away.
                                    notificationBuilder.setContentTitle(Conf.appContext.getString(R.string.image_not_posted));
                                    ProgressNotificationCreator.showProgressNotification(activity, notificationBuilder, 100);
                                }
                            }
                    );
                } catch (IOException e) {
                    // Only a failure writing the JPEG reaches this handler. Upload failures arrive
                    // through requestFailed instead.
                    e.printStackTrace();
                    toast(Conf.appContext.getString(R.string.image_not_posted));
                }
            }
        }).start();

        // Runs on the UI thread right after the thread starts, so the saved choices match what the
        // thread reads unless the switches change in between.
        ShareSettings.setFacebook(facebookCheck.isChecked());
        ShareSettings.setTwitter(twitterCheck.isChecked());

        toast(getString(R.string.your_image_will_be_posted));
    }

    /**
     * On the first post it stores the flag, then shows a dialog; the fragment finishes when the
     * button is pressed or the dialog is cancelled. On every later post it finishes at once. The
     * flag is written before the dialog shows, so the tip appears once even if the dialog never
     * closes normally.
     */
    private void onetimeTutorial() {
        SharedPreferences sp = Conf.getGlobalPrefs();
        boolean tutorialShown = sp.getBoolean("onetime_post_image_tutorial", false);

        if (!tutorialShown) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("onetime_post_image_tutorial", true);
            editor.apply();

            final Dialog d = new Dialog(activity, R.style.black_dialog_theme);
            d.setContentView(R.layout.generic_popup);
            ((TextView) d.findViewById(R.id.popup_text)).setText(R.string.posting_your_pic);
            ((Button) d.findViewById(R.id.popup_button)).setText(R.string.got_it);
            ((Button) d.findViewById(R.id.popup_button)).setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    // finish runs before dismiss, and any exception thrown by dismiss is
                    // swallowed.
                    finish();
                    try {
                        d.dismiss();
                    } catch (Exception e) {}
                }
            });
            d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override public void onCancel(DialogInterface dialog) {
                    finish();
                }
            });
            d.show();
        } else {
            finish();
        }
    }

    @Override
    public boolean handleBackButton() {
        // With the auth page showing, Back hides it, turns Twitter off and consumes the press.
        // Otherwise returning false leaves the press to default handling.
        if (webView.getVisibility() == View.VISIBLE) {
            twitterCheck.setChecked(false);
            webView.setVisibility(View.GONE);

            return true;
        }

        return false;
    }
}
