/*
 * Tests the photo flow from the camera screen to each place a photo ends up, with PictureCamera
 * handing takePicture a solid red JPEG of a size the test sets. Before each test two fresh
 * accounts are registered, one is signed in, the camera permission is granted and the picture is
 * reset to 640 by 480. open builds the main activity, optionally on a deep link, and keeps its
 * controller so later steps can pause, resume, refocus or deliver new intents to the same
 * activity. takePicture and done play Android's part in the round trip: they build the camera
 * activity from the intent nav started, take the shot, and hand an OK result back to nav. Outcomes
 * are checked on the views, in Conf, or through the backend API.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.on.activities.CameraActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.ImageZoomFragment;
import com.on.fragments.MessageThreadFragment;
import com.on.fragments.PostMediaFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.WebFragment;
import com.on.model.Message;
import com.on.model.User;
import com.on.utils.Point;
import com.on.utils.TwitterUtils;
import com.on.view.AsyncImageView;
import com.on.view.SuggestionEditText;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The camera screen and what its photo goes to: a post, the profile photo, a chat photo; a photo full
 * screen; the help page.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.PictureCamera.class)
public class CameraTest extends TestBase {
	/**
	 * Red channel 200, so the tests can compare the red component of the shot against a vignette's
	 * dark corners (below 40) and its unchanged centre (above 180).
	 */
	private static final int RED = Color.rgb(200, 30, 30);

	/**
	 * Robolectric's camera hands takePicture an empty JPEG; this one hands the JPEG of a red picture
	 * the test made (landscape, as a sensor's), or no data when width is 0.
	 */
	@Implements(Camera.class)
	public static class PictureCamera extends ShadowCamera {
		/**
		 * Static, so a test sets them before the shutter is pressed; they persist across tests,
		 * which is why signInWithAFriend resets them to 640 by 480.
		 */
		static int width, height;

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
			if (width == 0) {
				// An empty byte array takes the camera activity down its failed-picture path,
				// which the permission test checks through the toast.
				jpeg.onPictureTaken(new byte[0], null);
				return;
			}
			Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			new Canvas(picture).drawColor(RED);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
			jpeg.onPictureTaken(out.toByteArray(), null);
		}
	}

	private JsonObject me, friend;
	private int myId, friendId;
	private ActivityController<NavbarBaseActivity> controller;
	private NavbarBaseActivity nav;

	@Before
	public void signInWithAFriend() throws Exception {
		friend = register("Olga");
		me = register("Max");
		friendId = friend.getAsJsonObject("user").get("id").getAsInt();
		myId = me.getAsJsonObject("user").get("id").getAsInt();
		signIn(me);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		// 640 by 480 is a landscape picture; takePicture expects the camera screen to show it
		// upright as 480 by 640.
		PictureCamera.width = 640;
		PictureCamera.height = 480;
	}

	private void open(String path) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NavbarBaseActivity.class);
		controller = Robolectric.buildActivity(NavbarBaseActivity.class, path == null ? intent : intent.setData(Uri.parse("http://app.example/" + path))).setup();
		nav = controller.get();
	}

	private <T> T shows(Class<T> type) {
		// Fragments load asynchronously, so the cast is done only after waitFor has seen an
		// instance of the type.
		waitFor(() -> type.isInstance(nav.currentFragment));
		return type.cast(nav.currentFragment);
	}

	private static void idle() {
		// Runs the main looper's pending tasks, such as work posted after a click, before the next
		// assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the camera screen that nav asked for with the request code, and takes the picture. */
	private CameraActivity takePicture(int requestCode) {
		// Consumes the started activity, so each call needs a fresh start request from nav; the
		// request code tells which flow the photo belongs to.
		ShadowActivity.IntentForResult started = shadowOf(nav).getNextStartedActivityForResult();
		assertEquals(requestCode, started.requestCode);
		Intent request = started.intent;
		assertEquals(CameraActivity.class.getName(), request.getComponent().getClassName());
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, request).setup().get();
		// One child in the camera holder means the live preview was attached before the shutter is
		// pressed.
		assertTrue("the live view is up", ((ViewGroup) camera.findViewById(R.id.camera_holder)).getChildCount() == 1);
		camera.findViewById(R.id.shutter).performClick();
		idle();
		assertEquals(View.VISIBLE, camera.findViewById(R.id.editor).getVisibility());
		// upright: the sensor's landscape picture turned as the preview shows it
		assertEquals(480, camera.getOriginalBitmap().getWidth());
		assertEquals(640, camera.getOriginalBitmap().getHeight());
		return camera;
	}

	/** Taps Done and hands the result to nav as Android would. */
	private void done(CameraActivity camera) {
		camera.findViewById(R.id.editor_done).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertTrue(camera.isFinishing());
		// receiveResult matches this intent against the activities nav started, so nav's
		// onActivityResult gets the request code of the camera screen; the photo is read from
		// Conf, which is why no data intent is passed.
		shadowOf(nav).receiveResult(new Intent(nav, CameraActivity.class), Activity.RESULT_OK, null);
		idle();
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are the same, which suits single events that are not part of a
		// timed gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void tab(CameraActivity camera, int index) {
		((ViewGroup) camera.findViewById(R.id.modes)).getChildAt(index).performClick();
		idle();
	}

	/** Taps the settings row with that title. */
	private static void clickRow(SettingsFragment settings, int title) {
		ListView list = (ListView) settings.getView().findViewById(R.id.list);
		// Rows are built through the adapter rather than read from visible children, so rows
		// outside the screen are found too.
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView text = (TextView) row.findViewById(R.id.title);
			if (text != null && settings.getString(title).equals(text.getText().toString())) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		fail("no row " + settings.getString(title));
	}

	private static void tapTwice(View view) {
		long t = SystemClock.uptimeMillis();
		// Two down and up pairs 60 ms apart at the same point, so together they form a double tap
		// at (100, 100).
		int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP};
		for (int i = 0; i < actions.length; i++) {
			// All four events share down time t, and event times run t, t+60, t+120, t+180.
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], 100, 100, 0));
		}
	}

	@Test
	public void aPictureEditedInTheCameraIsPostedWithCaptionAndMention() throws Exception {
		// Olga follows Max, so the posted photo shows in her following feed, which is checked at
		// the end.
		api("POST", "/user/" + myId + "/follow", friend.get("auth").getAsString(), "");
		open(null);
		nav.findViewById(R.id.camera_button).performClick();
		CameraActivity camera = takePicture(NavbarBaseActivity.POST_PHOTO_REQUEST);
		ViewGroup thumbnails = (ViewGroup) camera.findViewById(R.id.thumbnails);

		// Filters: a tap shows the picture through that filter (Normal, then Luna's vignette)
		tab(camera, 0);
		// The filter tab holds 19 thumbnails; child 3*i gives children 0 and 3 for i = 0 and 1.
		assertEquals(19, thumbnails.getChildCount());
		Bitmap[] filtered = new Bitmap[2];
		for (int i = 0; i < 2; i++) {
			thumbnails.getChildAt(3 * i).findViewById(R.id.thumb).performClick();
			filtered[i] = ((BitmapDrawable) camera.getCanvas().getDrawable()).getBitmap();
		}
		// Pixel (5, 635) lies near the bottom left corner of the 480 by 640 picture, where Normal
		// leaves the red unchanged and a vignette darkens it.
		assertEquals(camera.getOriginalBitmap().getPixel(5, 635), filtered[0].getPixel(5, 635));
		assertTrue("darker towards the corners", Color.red(filtered[1].getPixel(5, 635)) < 40 && Color.red(filtered[1].getPixel(240, 320)) > 180);
		assertEquals("Luna", Conf.imageMetadata.get("metadata[filter]"));

		tab(camera, 1);
		// The sticker tab holds 54 thumbnails; child 4 is the sticker recorded as beard in the
		// metadata below.
		assertEquals(54, thumbnails.getChildCount());
		thumbnails.getChildAt(4).performClick();
		// One draw listener means the sticker was added to the canvas once.
		assertEquals(1, camera.getCanvas().getDrawListeners().size());

		tab(camera, 2);
		camera.getEditText().setText("Hello");

		tab(camera, 3);
		touch(camera.getCanvas(), MotionEvent.ACTION_DOWN, 10, 10);
		touch(camera.getCanvas(), MotionEvent.ACTION_MOVE, 60, 80);
		// A stroke from (10, 10) to (60, 80) in canvas view pixels; its midpoint (35, 45) is
		// checked in the saved photo.
		touch(camera.getCanvas(), MotionEvent.ACTION_UP, 60, 80);

		done(camera);
		assertEquals("Hello", Conf.imageMetadata.get("metadata[text]"));
		assertEquals("beard", Conf.imageMetadata.get("metadata[stickers]"));
		assertEquals("Y", Conf.imageMetadata.get("metadata[drawing]"));
		Bitmap photo = Conf.getImageData();
		assertEquals(480, photo.getWidth());
		// Maps view pixels to photo pixels: with a 480 wide photo and a 360 wide canvas the scale
		// is 1.33, so (35, 45) becomes (46, 60).
		float scale = photo.getWidth() / (float) camera.getCanvas().getWidth();
		assertEquals("the stroke is in the photo", Color.WHITE, photo.getPixel((int) (35 * scale), (int) (45 * scale)));
		assertEquals("the picture through Luna", filtered[1].getPixel(5, 635), photo.getPixel(5, 635));

		PostMediaFragment post = shows(PostMediaFragment.class);
		SuggestionEditText caption = (SuggestionEditText) post.getView().findViewById(R.id.caption);
		// the window is the app's again once the camera screen is gone
		controller.windowFocusChanged(true);
		caption.requestFocus();
		caption.setText("Look @Ol");
		caption.setSelection(caption.length());
		caption.getText().append("g");
		// Typing the last letter after placing the cursor at the end triggers the mention search;
		// the list has results only once the backend answers for @Olg.
		waitFor(() -> caption.getAdapter().getCount() > 0 && caption.isPopupShowing());
		ListView suggestions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		for (int i = 0; i < suggestions.getChildCount(); i++) {
			// The popup may list several users, so the row is chosen by Olga's id rather than by
			// position.
			if (((User) caption.getAdapter().getItem(i)).id == friendId) {
				suggestions.performItemClick(suggestions.getChildAt(i), i, i);
				break;
			}
		}
		assertEquals("Look @Olga", caption.getText().toString().trim());
		// shared to Twitter, signed in on its page from this screen
		WebView page = (WebView) post.getView().findViewById(R.id.web_view);
		((Switch) post.getView().findViewById(R.id.twitter)).setChecked(true);
		waitFor(() -> page.getVisibility() == View.VISIBLE);
		// followPage fills in the sign-in form on the page with these field values, after which
		// the session must be valid before posting.
		followPage(page, "screen_name", "poster", "allow", "1");
		waitFor(() -> TwitterUtils.getInstance().isSessionValid());
		post.getView().findViewById(R.id.post).performClick();

		// The friend's following feed showing one item means the upload and post have finished on
		// the server.
		waitFor(() -> api("GET", "/home/following", friend.get("auth").getAsString(), "limit=25").getAsJsonArray("data").size() == 1);
		JsonObject media = api("GET", "/user/" + myId, me.get("auth").getAsString(), "page=1").getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("media");
		JsonObject shown = api("GET", "/media/" + media.get("id").getAsInt(), friend.get("auth").getAsString(), "");
		assertTrue(shown.getAsJsonObject("caption").get("caption").getAsString().startsWith("Look @Olga"));
		assertEquals("beard", shown.getAsJsonObject("media").getAsJsonObject("metadata").get("metadata[stickers]").getAsString());
		assertEquals("Luna", shown.getAsJsonObject("media").getAsJsonObject("metadata").get("metadata[filter]").getAsString());
		// The backend's records hold a line for each share, so this checks that the twitter switch
		// reached the server.
		assertTrue(records().contains("share of photo " + media.get("id").getAsInt() + " from " + myId + " to twitter"));
		JsonArray mentions = shown.getAsJsonObject("caption").getAsJsonArray("mentions");
		assertEquals(friendId, mentions.get(0).getAsJsonObject().getAsJsonObject("user").get("id").getAsInt());
	}

	@Test
	public void aStickerLetGoMidTurnMovesAgainAndDeletedTextLeavesNoText() throws Exception {
		open(null);
		nav.findViewById(R.id.camera_button).performClick();
		CameraActivity camera = takePicture(NavbarBaseActivity.POST_PHOTO_REQUEST);
		ViewGroup thumbnails = (ViewGroup) camera.findViewById(R.id.thumbnails);

		tab(camera, 1);
		thumbnails.getChildAt(4).performClick();
		Object sticker = camera.getCanvas().getDrawListeners().get(0);
		Point pos = ReflectionHelpers.getField(sticker, "pos");
		// halfSize times scale is the distance from the sticker's centre to its corner, so (x +
		// corner, y + corner) is the bottom right corner.
		float x = pos.x, y = pos.y, corner = (Float) ReflectionHelpers.getField(sticker, "halfSize") * (Float) ReflectionHelpers.getField(sticker, "scale");
		touch(camera.getCanvas(), MotionEvent.ACTION_DOWN, x + corner, y + corner); // on the turning handle
		touch(camera.getCanvas(), MotionEvent.ACTION_CANCEL, x + corner, y + corner); // the gesture is taken away
		touch(camera.getCanvas(), MotionEvent.ACTION_DOWN, x, y);
		touch(camera.getCanvas(), MotionEvent.ACTION_MOVE, x + 30, y);
		touch(camera.getCanvas(), MotionEvent.ACTION_UP, x + 30, y);
		// After the cancel, a new down at the centre must start a drag, not a turn; the sticker
		// moves 30 to the right and its rotation stays 0.
		assertEquals("a drag moves it", x + 30, pos.x, 0.01f);
		assertEquals(0f, (Float) ReflectionHelpers.getField(sticker, "rotation"), 0.01f);

		tab(camera, 2);
		camera.getEditText().setText("Hello");
		thumbnails.getChildAt(3).performClick(); // delete
		done(camera);
		// Deleting the text leaves an empty string in the metadata, not the typed Hello.
		assertEquals("", Conf.imageMetadata.get("metadata[text]"));
	}

	@Test
	public void theProfilePhotoChangesThroughTheCamera() throws Exception {
		open("settings");
		SettingsFragment settings = shows(SettingsFragment.class);
		clickRow(settings, R.string.change_profile_photo);
		done(takePicture(NavbarBaseActivity.PROFILE_PHOTO_REQUEST));
		// A profile image id above 0 means the upload has been attached to the user on the server.
		waitFor(() -> api("GET", "/user/" + myId, me.get("auth").getAsString(), "").getAsJsonObject("user").getAsJsonObject("profile_image").get("id").getAsInt() > 0);
	}

	/** Opens the chat with the friend, who wrote first, and taps its camera button until the camera is asked for. */
	private MessageThreadFragment chatWithTheCameraAskedFor() throws Exception {
		// The friend writes first, since chat photos are sent only after the other person has
		// replied.
		api("POST", "/messages/" + myId + "/send", friend.get("auth").getAsString(), "body=Hi");
		open("messages/" + friendId);
		MessageThreadFragment thread = shows(MessageThreadFragment.class);
		View cameraButton = thread.getView().findViewById(R.id.pic_attach);
		// The button is clicked again on each check until a start request appears; peek leaves it
		// in place for takePicture to consume.
		waitFor(() -> {
			cameraButton.performClick();
			return shadowOf(nav).peekNextStartedActivityForResult() != null;
		});
		return thread;
	}

	@Test
	public void aPhotoIsSentInChatOnceTheOtherRepliedAndATapShowsItFullScreen() throws Exception {
		MessageThreadFragment thread = chatWithTheCameraAskedFor();
		done(takePicture(NavbarBaseActivity.MESSAGE_PHOTO_REQUEST));
		// men are warned once before their first photo to someone
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor(() -> {
			JsonArray messages = api("GET", "/messages/" + myId, friend.get("auth").getAsString(), "").getAsJsonObject("messages").getAsJsonArray("thread");
			// The newest message in the friend's view of the thread must start with the media
			// prefix, which shows the photo went out as a message.
			return messages.get(0).getAsJsonObject().get("body").getAsString().startsWith("[MEDIA:");
		});

		// D6: the photo in the chat opens full screen, zooms on a double tap, and a tap closes it
		ListView list = (ListView) thread.getView().findViewById(R.id.list);
		View[] photo = new View[1];
		waitFor(() -> {
			for (int i = 0; i < list.getChildCount(); i++) {
				photo[0] = list.getChildAt(i).findViewById(R.id.media);
				// A media view that is visible and has a url means the row shows the uploaded
				// photo, so a click opens it full screen.
				if (photo[0] != null && photo[0].getVisibility() == View.VISIBLE && ((AsyncImageView) photo[0]).url != null) return true;
			}
			return false;
		});
		photo[0].performClick();
		ImageZoomFragment zoom = shows(ImageZoomFragment.class);
		ImageView full = (ImageView) zoom.getView().findViewById(R.id.image);
		waitFor(() -> {
			// Each check lets 100 ms of looper time pass so the full-size image can load.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			return full.getDrawable() instanceof BitmapDrawable;
		});
		tapTwice(full);
		// The first double tap zooms through a matrix and the second returns to fit-centre.
		assertEquals(ImageView.ScaleType.MATRIX, full.getScaleType());
		tapTwice(full);
		assertEquals(ImageView.ScaleType.FIT_CENTER, full.getScaleType());
		touch(full, MotionEvent.ACTION_DOWN, 50, 50);
		touch(full, MotionEvent.ACTION_UP, 50, 50);
		// Idling a second lets any tap handling that waits for a possible second tap run, after
		// which the zoom screen closes.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		shows(MessageThreadFragment.class);
	}

	@Test
	public void aChatPhotoThatCannotBeUploadedBecomesAnErrorRowAndTheThreadLoadsAgain() throws Exception {
		MessageThreadFragment thread = chatWithTheCameraAskedFor();
		ListView list = (ListView) thread.getView().findViewById(R.id.list);
		// Uploads to /post fail until the state is cleared in finally, so later tests see the
		// backend available again.
		setBackendState("unavailable", "/post");
		try {
			done(takePicture(NavbarBaseActivity.MESSAGE_PHOTO_REQUEST));
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // men are warned
			waitFor(() -> bodies(list).contains("Error sending photo, please check your connection and try again."));
		} finally {
			setBackendState("unavailable", null);
		}
		api("POST", "/messages/" + myId + "/send", friend.get("auth").getAsString(), "body=Still+there%3F");
		// Pausing and resuming the same activity makes the thread load again, which brings in the
		// friend's new message.
		controller.pause().resume();
		waitFor(() -> bodies(list).contains("Still there?"));
	}

	/** The bodies of the messages a chat's list holds. */
	private static List<String> bodies(ListView list) {
		List<String> bodies = new ArrayList<String>();
		// Only Message items are collected; other adapter items are skipped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Message) {
				bodies.add(((Message) list.getAdapter().getItem(i)).body);
			}
		}
		return bodies;
	}

	@Test
	public void aPictureTakenThroughTheCameraButtonGoesToPosting() throws Exception {
		open(null);
		// An ordered broadcast of the camera button; the receiver starts the camera screen from
		// the application, so the started activity is read from there, not from nav.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent(Intent.ACTION_CAMERA_BUTTON), null);
		idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, started).setup().get();
		camera.findViewById(R.id.shutter).performClick();
		idle();
		camera.findViewById(R.id.editor_done).performClick();

		// Started without a result request, the camera screen opens the main activity with the
		// photo instead of returning.
		Intent post = shadowOf(camera).getNextStartedActivity();
		assertEquals(NavbarBaseActivity.class.getName(), post.getComponent().getClassName());
		// Delivers the intent to the existing nav, as a new intent to a running activity, so it
		// switches to posting.
		controller.newIntent(post);
		PostMediaFragment posting = shows(PostMediaFragment.class);

		// An upload that fails ends its progress with the failure, which can be swiped away.
		setBackendState("unavailable", "/post");
		try {
			posting.getView().findViewById(R.id.post).performClick();
			NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
			waitFor(() -> {
				Notification shown = shadowOf(notifications).getAllNotifications().get(0);
				return "Your image could not be posted.".equals(shown.extras.getString(Notification.EXTRA_TITLE))
						&& (shown.flags & Notification.FLAG_ONGOING_EVENT) == 0;
			});
		} finally {
			setBackendState("unavailable", null);
		}
	}

	@Test
	public void helpOpensTheHelpPage() {
		open("settings");
		clickRow(shows(SettingsFragment.class), R.string.help);
		WebFragment help = shows(WebFragment.class);
		assertEquals(Conf.WEB_HOST + "help", shadowOf((android.webkit.WebView) help.getView().findViewById(R.id.web_view)).getLastLoadedUrl());
	}

	@Test
	public void theCameraAsksForPermissionRetriesAFailedShotAndScalesBigPictures() {
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		CameraActivity denied = Robolectric.buildActivity(CameraActivity.class).setup().get();
		ShadowActivity.PermissionsRequest asked = shadowOf(denied).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		// Answers the permission request as denied; the screen must finish rather than open a
		// camera.
		denied.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertTrue(denied.isFinishing());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
		PictureCamera.width = 0;
		camera.findViewById(R.id.shutter).performClick();
		assertEquals(camera.getString(R.string.picture_failed), ShadowToast.getTextOfLatestToast());
		// After a failed shot the editor stays hidden, so the user can press the shutter again on
		// the same screen.
		assertEquals(View.GONE, camera.findViewById(R.id.editor).getVisibility());

		PictureCamera.width = 3000;
		PictureCamera.height = 2000;
		camera.findViewById(R.id.shutter).performClick();
		// The 3000 by 2000 shot is turned upright to 2000 by 3000 and scaled so its height equals
		// the size constraint, keeping a 2:3 ratio; the width is two thirds of that height (683
		// for a height of 1024).
		assertEquals(Conf.getImageSizeConstraint(), camera.getOriginalBitmap().getHeight());
		assertEquals(683, camera.getOriginalBitmap().getWidth(), 1);

		// back leaves a mode, then cancels the screen
		tab(camera, 1);
		camera.onBackPressed();
		// The first back empties the sticker tab's thumbnails and keeps the screen open; only the
		// second back finishes with RESULT_CANCELED.
		assertEquals(0, ((ViewGroup) camera.findViewById(R.id.thumbnails)).getChildCount());
		assertFalse(camera.isFinishing());
		camera.onBackPressed();
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
	}
}
