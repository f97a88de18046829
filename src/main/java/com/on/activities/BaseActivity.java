/*
 * Base activity shared by the app's screens. onCreate registers the screen in Conf and sets up
 * push registration, a connectivity receiver that drives an offline banner, and a binding to the
 * Play in-app billing service; onDestroy releases the receiver and the binding. Once billing
 * connects, owned purchases are replayed through processPurchase, which has the server credit them
 * and then consumes them, and product prices are fetched into Billing.productPrices. It also
 * offers helpers for the action bar title, a single progress dialog, dp-to-pixel conversion,
 * tab-preserving navigation, toasts and Flurry page-view events.
 */
package com.on.activities;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.widget.SpinnerAdapter;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.Configuration;
import com.on.android.GCMManager;
import com.on.android.MediaCache;
import com.on.android.Messaging;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.AccountStatusResult;
import com.on.api.result.PostMediaResult;
import com.on.model.BlockType;
import com.on.model.Media;
import com.on.utils.ErrorLogger;
import com.on.utils.ProgressNotificationCreator;
import com.on.utils.SuccessFailRunnable;
import com.tapjoy.Tapjoy;

import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

import retrofit.mime.TypedFile;

public class BaseActivity extends ActionBarActivity {

	/**
	 * Request code used by both showBilling overloads when opening BuyCreditsActivity.
	 */
	public static final int BUY_CREDITS_REQUEST_ID = 911;

	protected ActionBar actionBar;

	/**
	 * The one progress dialog this activity owns; null whenever no dialog is tracked.
	 */
	private ProgressDialog loading;
	private BroadcastReceiver connectivityReceiver;

	/**
	 * Null until the billing service connects, and set back to null on disconnect.
	 */
	public IInAppBillingService billingService;

	/**
	 * Static, so it is shared by every activity instance; non-null while a price fetch is running,
	 * which keeps a second connection from starting another fetch.
	 */
	private static Thread priceFetchThread = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		actionBar = getSupportActionBar();

		l("onCreate, setting currentActivity to this: " + this);
		Conf.currentActivity = this;
		App.configure(this);
		GCMManager.ensureRegistered(getApplicationContext());
		GCMManager.resubmitGCMRegistrationIfNeeded(GCMRegistrar.getRegistrationId(this));

		connectivityReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				// When the network drops, the check waits 2000 ms and then runs on the UI thread,
				// so the banner appears only if the network is still down at that point.
				if (noConnectivity) {
					new Timer().schedule(new TimerTask() {
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									checkInternetConnectivity();
								}
							});
						}
					}, 2000);
				} else {
					// On any other connectivity change the messaging connection is reopened before
					// the banner state is refreshed.
					Messaging.connect();
					checkInternetConnectivity();
				}
			}
		};

		registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, billingServiceConnection, Context.BIND_AUTO_CREATE);

		Hashtable<String, String> connectFlags = new Hashtable<String, String>();
		connectFlags.put("TJC_OPTION_DISABLE_PERSISTENT_IDS", "true");
		Tapjoy.connect(this, "YOUR_TAPJOY_APP_ID", connectFlags);
		Tapjoy.setDebugEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		l("onResume, setting currentActivity to this: " + this);
		Conf.appContext = getApplicationContext();
		Conf.currentActivity = this;
		Messaging.connect();
		checkInternetConnectivity();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the shared reference only if it still points here, so a pause never unregisters a
		// different activity that has since set itself.
		if (Conf.currentActivity == this) {
			l("onPause, setting currentActivity to null: " + this);
			Conf.currentActivity = null;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (Conf.currentUser != null) {
			try {
				FlurryAgent.setUserId("" + Conf.currentUser.id);
				if (Conf.currentUser.gender != null) {
					// Flurry receives gender as a byte: 1 for MAN and 0 for any other value; any
					// exception while setting user data is ignored.
					FlurryAgent.setGender(Conf.currentUser.gender == Configuration.Gender.MAN ? (byte) 1 : (byte) 0);
				}
				FlurryAgent.setAge(Conf.currentUser.age);
			} catch (Exception e) {}
		}
		GoogleAnalytics.getInstance(Conf.appContext).reportActivityStart(this);
		startPageView();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(Conf.appContext).reportActivityStop(this);
		stopPageView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver and bindService calls in onCreate.
		unregisterReceiver(connectivityReceiver);
		unbindService(billingServiceConnection);
	}

	protected void requireLogin() {
		// Restores a saved login only when no auth is held in memory and one exists on disk.
		if (App.getAuth() == null && Conf.hasLoginOnDisk()) {
			Conf.loginFromDisk();
		}
	}

	public void checkInternetConnectivity() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// The connection counts as offline when there is no active network, or when it is not
		// available, or when it is not connected.
		if (cm.getActiveNetworkInfo() == null
				|| cm.getActiveNetworkInfo().isAvailable() == false
				|| cm.getActiveNetworkInfo().isConnected() == false) {
			// The offline banner stays up with infinite duration until the next check finds a
			// connection and cancels every crouton.
			de.keyboardsurfer.android.widget.crouton.Configuration config = new de.keyboardsurfer.android.widget.crouton.Configuration.Builder()
					.setDuration(de.keyboardsurfer.android.widget.crouton.Configuration.DURATION_INFINITE).build();
			Crouton.makeText(this, R.string.header_offline, Style.ALERT).setConfiguration(config).show();
		} else {
			Crouton.cancelAllCroutons();
		}
	}

	public void setTitle(String titleText) {
		actionBar.setTitle(titleText);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
	}

	public void setTitleDropdown(SpinnerAdapter adapter, int selected, ActionBar.OnNavigationListener listener) {
		actionBar.setTitle(null);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		actionBar.setListNavigationCallbacks(adapter, listener);
		// The selection is applied after the callbacks are set, so the listener is in place when
		// the item is selected.
		actionBar.setSelectedNavigationItem(selected);
	}

	public void showHeaderBar(boolean show) {
		if (show) {
			actionBar.show();
		} else {
			actionBar.hide();
		}
	}

	public void showPopupLoading() {
		showPopupLoading(false);
	}

	public void showPopupLoading(boolean cancelable) {
		// Does nothing while a dialog is already showing, so repeated calls never stack dialogs.
		if (loading == null || !loading.isShowing()) {
			hideLoading();
			try {
				loading = new ProgressDialog(this);
				loading.setTitle(getString(R.string.loading));
				loading.setCancelable(cancelable);
				loading.setMessage(getString(R.string.please_wait));
				loading.setIndeterminate(true);
				loading.show();
			} catch (Exception e) {
				loading = null;
			}
		}
	}

	/**
	 * Posts the dismissal to the UI thread, so it can be called from a background thread; any
	 * error is ignored.
	 */
	public void safeHideLoading() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					hideLoading();
				} catch (Exception e) {}
			}
		});
	}

	public void hideLoading() {
		if (loading != null) {
			try {
				loading.dismiss();
			} catch (Exception e) {}
			loading = null;
		}
	}

	public void showBilling(Billing.CreditProduct product) {
		Intent intent = new Intent(this, BuyCreditsActivity.class);
		intent.putExtra("product", product);
		startActivityForResult(intent, BUY_CREDITS_REQUEST_ID);
	}

	public void showBilling(BlockType block) {
		Intent intent = new Intent(this, BuyCreditsActivity.class);
		intent.putExtra("block", block);
		startActivityForResult(intent, BUY_CREDITS_REQUEST_ID);
	}

	public int pixels(int dips) {
		return pixels(this, dips);
	}
	/**
	 * Converts density-independent pixels using the display density and truncates the result, so
	 * 10 dips at density 1.5 gives 15 px; returns 0 if the conversion throws.
	 */
	public static int pixels(Context ctx, int dips) {
		try {
			return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, ctx.getResources().getDisplayMetrics());
		} catch (Exception e) {
			return 0;
		}
	}

	public void startActivityForResult(Class<? extends BaseActivity> clss, int requestId) {
		Intent intent = new Intent(this, clss);
		// Passes the current tab along so the new screen opens on the same tab.
		if (this instanceof NavbarBaseActivity) {
			int currentTab = ((NavbarBaseActivity) this).currentTab;
			intent.putExtra("currentTab", currentTab);
		}
		startActivityForResult(intent, requestId);
	}
	protected void startActivity(String urlPart) {
		startActivity(urlPart, -1);
	}
	/**
	 * Opens a NavbarBaseActivity with a URI built from urlPart; the current tab is copied only
	 * when tab is -1 and this is a NavbarBaseActivity.
	 */
	protected void startActivity(String urlPart, int tab) {
		Intent i = new Intent(this, NavbarBaseActivity.class);
		i.setData(Uri.parse("http://links.example/" + urlPart));
		if (tab == -1 && this instanceof NavbarBaseActivity) {
			i.putExtra("currentTab", ((NavbarBaseActivity) this).currentTab);
		}
		startActivity(i);
	}
	protected void startActivity(Class<? extends BaseActivity> clss) {
		startActivity(new Intent(this, clss));
	}
	public void startActivitySameTab(Intent intent) {
		if (this instanceof NavbarBaseActivity) {
			int currentTab = ((NavbarBaseActivity) this).currentTab;
			intent.putExtra("currentTab", currentTab);
		}
		startActivity(intent);
	}

	public void toast(int stringId) {
		toast(getString(stringId));
	}
	public void toast(final String s) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, s, Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void l(String s) {
		Conf.l(s);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	};

	public void finish() {
		super.finish();
		// Turns off the exit animation for every screen except BuyCreditsActivity.
		if (!(this instanceof BuyCreditsActivity)) {
			overridePendingTransition(0, 0);
		}
	}
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}

	//These two methods are used to send events to Flurry when a user enters/leaves this activity
	protected void startPageView() { FlurryAgent.logEvent(getTrackingName(), true); }
	protected void stopPageView() { FlurryAgent.endTimedEvent(getTrackingName()); }
	/**
	 * Removes every "Activity" from the simple class name, so BuyCreditsActivity is tracked as
	 * "BuyCredits".
	 */
	protected String getTrackingName() { return this.getClass().getSimpleName().replace("Activity", ""); }

	/* IN APP BILLING */

	private ServiceConnection billingServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			l("billing disconnected");
			billingService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			l("billing connected");

			billingService = IInAppBillingService.Stub.asInterface(service);
			// Runs only after billingService is assigned, since processExistingPurchases calls
			// into it directly.
			processExistingPurchases();

			// Fetches prices only once per process, unless an earlier fetch returned nothing.
			if (Billing.productPrices.isEmpty() && priceFetchThread == null) {
				// thread that gets pricing data
				priceFetchThread = new Thread(new Runnable() {
					@Override
					public void run() {
						ArrayList<String> skuList = new ArrayList<String> ();
						skuList.add("on_credits_1250");
						skuList.add("on_credits_200");

						Bundle querySkus = new Bundle();
						querySkus.putStringArrayList("ITEM_ID_LIST", skuList);

						try {
							// Queries in-app billing API version 3 for both credit SKUs; a
							// response code of 0 means success, and each JSON entry maps productId
							// to its display price.
							Bundle skuDetails = billingService.getSkuDetails(3, getPackageName(), "inapp", querySkus);

							int response = skuDetails.getInt("RESPONSE_CODE");
							if (response == 0) {
								ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

								for (String thisResponse : responseList) {
									JSONObject object = new JSONObject(thisResponse);
									String sku = object.getString("productId");
									String price = object.getString("price");

									Billing.productPrices.put(sku, price);
								}
							}

							priceFetchThread = null;
						} catch (Exception ex) {
							// A failure also clears the thread reference, so a later connection
							// can try again.
							priceFetchThread = null;
							toast("Could not load billing information");
							ex.printStackTrace();
						}
					}
				});
				priceFetchThread.start();
			}
		}
	};

	protected void processExistingPurchases() {
		// Runs only for a logged-in user with a nonzero id.
		if (Conf.currentUser != null && Conf.currentUser.id != 0) {
			try {
				Bundle ownedItems = billingService.getPurchases(3, getPackageName(), "inapp", null);

				int response = ownedItems.getInt("RESPONSE_CODE");
				if (response == 0) {
					ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

					// Purchase data and signatures are paired by index, and each pair goes through
					// processPurchase with no callback.
					for (int i = 0; i < purchaseDataList.size(); ++i) {
						String purchaseData = purchaseDataList.get(i);
						String signature = signatureList.get(i);

						processPurchase(purchaseData, signature, null);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	protected void processPurchase(String purchaseData, String signature, final SuccessFailRunnable runnable) {
		try {
			JSONObject outerPurchaseData = new JSONObject(purchaseData);
			// The purchase token is parsed before anything is sent, so malformed purchase JSON is
			// logged and never submitted.
			final String token = outerPurchaseData.getString("purchaseToken");

			App.api.submitBillingPurchase(purchaseData, signature, new API.APICallback<AccountStatusResult>() {
				@Override
				public void gotAPI(AccountStatusResult apiResult) {
					// The purchase is consumed only after the server reports purchase_ok, so Play
					// keeps any purchase the server did not accept and it is replayed on the next
					// billing connection.
					if (apiResult.purchase_ok) {
						try {
							billingService.consumePurchase(3, getPackageName(), token);
						} catch (Exception e) {}
					}
					if (Conf.currentUser != null) {
						// The local balance is updated from every server response, whether or not
						// purchase_ok is set.
						Conf.currentUser.credits = apiResult.credit_balance;
						Conf.saveCurrentUser();
					}

					if (runnable != null) {
						// The callback reports true for any server response and false only when
						// the request itself fails.
						runnable.done(true);
					}
				}

				@Override
				public void requestFailed() {
					if (runnable != null) {
						runnable.done(false);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	protected void uploadProfilePhoto() {
		if (Conf.getImageData() != null) {
			// The file name carries the current time in milliseconds, which keeps uploads apart
			// within the app's files directory.
			final String filename = getFilesDir().getPath() + "/" + "post_" + System.currentTimeMillis() + ".png";
			final File uploadFile = new File(filename);

			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Bitmap image = Conf.getImageData();
						FileOutputStream out = new FileOutputStream(uploadFile);
						// PNG is lossless, so the quality value of 90 has no effect here.
						image.compress(Bitmap.CompressFormat.PNG, 90, out);
						out.close();
						// The in-memory image is cleared once it has been written to disk, before
						// the upload starts.
						Conf.clearImageData();

						App.api.uploadProfileImage(new TypedFile("image/png", uploadFile), Conf.imageMetadata, new API.APICallback<PostMediaResult>() {
							@Override
							public void gotAPI(PostMediaResult apiResult) {
								MediaCache.get(apiResult.media_id, new MediaCache.GotMediaCB() {
									@Override
									public void gotMedia(Media media) {
										Intent intent = media.getShowProfileIntent(getApplicationContext());
										ProgressNotificationCreator.showNotification(getApplicationContext(), getString(R.string.profile_photo_updated), getString(R.string.your_profile_photo_updated), intent);
									}
								});
								// The temporary file is deleted only after a successful upload.
								uploadFile.delete();
							}

							@Override
							public void requestFailed() {
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			t.start();
			// The toast appears as soon as the thread starts, before the upload has finished.
			toast(getString(R.string.your_profile_photo_will_be_updated));
		}

	}

	/**
	 * Holds the last four key codes pressed, oldest first.
	 */
	private final ArrayList<Integer> keyPresses = new ArrayList<Integer>();
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		keyPresses.add(keyCode);
		while (keyPresses.size() > 4) {
			keyPresses.remove(0);
		}
		// The sequence volume up, volume up, volume down, volume up sends the Messaging and Conf
		// debug logs.
		if (keyPresses.size() == 4 && keyPresses.get(0) == KeyEvent.KEYCODE_VOLUME_UP && keyPresses.get(1) == KeyEvent.KEYCODE_VOLUME_UP && keyPresses.get(2) == KeyEvent.KEYCODE_VOLUME_DOWN && keyPresses.get(3) == KeyEvent.KEYCODE_VOLUME_UP) {
			ErrorLogger.submitDebugLog(this, "User Requested - Messaging", Messaging.debugLogBuilder.toString());
			ErrorLogger.submitDebugLog(this, "User Requested - Conf", Conf.debugLogBuilder.toString());
			Conf.toast("Submitting Debug Info!");
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		if (session != null) {
			// Passes the result to the active Facebook session so that login flows started from
			// this screen can finish.
			session.onActivityResult(this, requestCode, resultCode, data);
		}
	}
}
