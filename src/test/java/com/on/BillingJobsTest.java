/*
 * Tests the credit purchase flow end to end, with activities built by Robolectric and balances
 * checked through the backend API. Each test starts from an account that has one uploaded photo
 * and is signed in. openGetOnTopAndFeatureWorldwide and then buyCreditsOpenedFrom lead to the
 * purchase screen, and the purchase screen's request intent is kept in a field so its result can
 * later be handed back to the screen that opened it. Where a test calls PaidStore.register,
 * PaidStore is bound in place of the billing service. It keeps each purchase by token until the
 * app consumes it, and its lastResult is what a finished purchase screen would return.
 */
package com.on;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.StoreBillingService;
import com.google.gson.JsonObject;
import com.on.activities.BuyCreditsActivity;
import com.on.activities.NavbarBaseActivity;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.R;
import com.on.fragments.GetOnTopFragment;
import com.on.fragments.SettingsFragment;
import com.on.fragments.UserListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Credits and billing (spec/JOBS.md H1-H3, §5, §9): the store stand-in prices the packs and completes no
 * purchase, so a paid feature leads to Buy credits and stops there; with the store set to paid (by the
 * PaidStore of this test alone) a pack raises the balance and the feature that asked for it goes on.
 */
public class BillingJobsTest extends TestBase {
	/**
	 * The account registered in signInWithAPhoto, whose auth token every creditsOnServer and api
	 * call uses.
	 */
	private JsonObject me;
	/**
	 * Id of the one photo uploaded before each test; the featured list is searched for it once the
	 * feature goes through.
	 */
	private int mediaId;
	/**
	 * Set by buyCreditsOpenedFrom so that nav.receiveResult can match the purchase screen's result
	 * to the request nav started.
	 */
	private Intent request;

	@Before
	public void signInWithAPhoto() throws Exception {
		me = register("Bill");
		// One uploaded photo gives the Get on top grid exactly one cell, which the condition in
		// openGetOnTopAndFeatureWorldwide expects.
		mediaId = upload(me, "/post", "category=REGULAR").get("media_id").getAsInt();
		signIn(me);
	}

	private NavbarBaseActivity openGetOnTopAndFeatureWorldwide() {
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				NavbarBaseActivity.class).setData(Uri.parse("http://app.example/get_on_top"))).setup().get();
		// Waits for the grid to list the single photo and for the current user to be loaded (id
		// not 0), so the cell click below acts on real data.
		waitFor(() -> nav.currentFragment instanceof GetOnTopFragment
				&& ((GridView) nav.findViewById(R.id.gridview)).getAdapter().getCount() == 1 && Conf.currentUser.id != 0);
		GridView grid = (GridView) nav.findViewById(R.id.gridview);
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		nav.findViewById(R.id.feature_world).performClick();
		return nav;
	}

	private BuyCreditsActivity buyCreditsOpenedFrom(Activity opener) {
		// The feature opens the purchase screen for a result; asserting its class catches a flow
		// that skips the purchase step.
		request = shadowOf(opener).getNextStartedActivityForResult().intent;
		assertEquals(BuyCreditsActivity.class.getName(), request.getComponent().getClassName());
		BuyCreditsActivity buy = Robolectric.buildActivity(BuyCreditsActivity.class, request).setup().get();
		// A price shown on the 200 pack means the billing service is bound and its prices have
		// arrived, so buttons clicked next reach the store.
		waitFor(() -> buy.billingService != null && "$1.99".equals(((TextView) buy.findViewById(R.id.price_200)).getText().toString()));
		return buy;
	}

	private int creditsOnServer() throws Exception {
		return api("GET", "/account/status", me.get("auth").getAsString(), "").get("credit_balance").getAsInt();
	}

	@Test
	public void withNoCreditsGetOnTopLeadsToBuyCreditsWhereTheStoreCompletesNoPurchase() throws Exception {
		NavbarBaseActivity nav = openGetOnTopAndFeatureWorldwide();
		BuyCreditsActivity buy = buyCreditsOpenedFrom(nav);

		assertEquals("$9.99", ((TextView) buy.findViewById(R.id.price_1250)).getText().toString());
		assertEquals(Billing.FEATURE_WORLD.title, ((TextView) buy.findViewById(R.id.roadblock_title)).getText().toString());
		buy.findViewById(R.id.buy_200).performClick();
		assertEquals(buy.getString(R.string.in_app_billing_not_supported), ShadowToast.getTextOfLatestToast());
		// With no purchase the screen returns RESULT_CANCELED, so the opener does not go on with
		// the feature.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(buy).getResultCode());
		assertEquals(0, creditsOnServer());
	}

	@Test
	public void aPaidPackRaisesTheBalanceAndTheFeatureGoesOn() throws Exception {
		// Registered before any activity is built, so that the billing bind made during setup
		// reaches this PaidStore.
		PaidStore store = PaidStore.register();
		NavbarBaseActivity nav = openGetOnTopAndFeatureWorldwide();
		BuyCreditsActivity buy = buyCreditsOpenedFrom(nav);

		buy.findViewById(R.id.buy_1250).performClick();
		// The buy intent that PaidStore returns is an empty PendingIntent, and no screen comes
		// back with a result, so the purchase result is delivered by calling onActivityResult
		// directly with lastResult.
		ReflectionHelpers.callInstanceMethod(buy, "onActivityResult", ClassParameter.from(int.class, BuyCreditsActivity.PURCHASE_CODE),
				ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, store.lastResult));
		waitFor(() -> buy.isFinishing());
		assertEquals(1250, creditsOnServer());
		// An empty owned map shows the app consumed the purchase after crediting it; otherwise the
		// same token would be credited again on a later bind.
		assertTrue(store.owned.isEmpty());

		// Hands the purchase screen's result to nav as Android would, which lets the waiting
		// feature spend from the new balance: 1250 minus the FEATURE_WORLD price.
		shadowOf(nav).receiveResult(request, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
		waitFor(() -> creditsOnServer() == 1250 - Billing.FEATURE_WORLD.price);
		JsonObject featured = api("GET", "/featured", me.get("auth").getAsString(), "limit=5");
		assertTrue(featured.toString().contains("\"id\":" + mediaId));
	}

	@Test
	public void anUnfinishedPurchaseIsCreditedOnTheNextBind() throws Exception {
		PaidStore store = PaidStore.register();
		// The purchase exists before the app starts, with the user's id as payload, as it would
		// after a purchase that was never consumed.
		store.buy("on_credits_1250", me.getAsJsonObject("user").get("id").getAsString());

		// Only building the activity binds billing; the owned purchase is then found through
		// getPurchases and consumed.
		Robolectric.buildActivity(NavbarBaseActivity.class).setup();
		waitFor(() -> store.owned.isEmpty());
		assertEquals(1250, creditsOnServer());
	}

	@Test
	public void creditsUnlockTheVisitorsPaywall() throws Exception {
		boughtOnAnotherDevice(me, "on_credits_200");
		JsonObject visitor = register("Vera");
		// Vera views the profile so the visitors list has an entry behind the paywall.
		api("GET", "/user/" + me.getAsJsonObject("user").get("id").getAsString(), visitor.get("auth").getAsString(), "page=1");
		NavbarBaseActivity nav = Robolectric.buildActivity(NavbarBaseActivity.class, new Intent(RuntimeEnvironment.getApplication(),
				NavbarBaseActivity.class).setData(Uri.parse("http://app.example/settings"))).setup().get();
		waitFor(() -> nav.currentFragment instanceof SettingsFragment && Conf.currentUser.credits == 200
				&& Conf.currentUserAccountInfo != null && Conf.currentUserAccountInfo.visitor_block != null);

		ListView rows = (ListView) nav.findViewById(R.id.list);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			View row = rows.getAdapter().getView(i, null, rows);
			TextView title = (TextView) row.findViewById(R.id.title);
			if (title != null && nav.getString(R.string.visitors).equals(title.getText().toString())) {
				// Every row whose title matches is clicked; the settings list is expected to hold
				// one visitors row.
				rows.performItemClick(row, i, i);
			}
		}
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> nav.currentFragment instanceof UserListFragment
				&& ((ListView) nav.currentFragment.getView().findViewById(R.id.list)).getAdapter().getCount() > 0);
		assertEquals(0, creditsOnServer());
		// The paywall costs the whole 200 pack, so the balance in the app must drop to 0 just as
		// it does on the server.
		assertEquals(200 - 200, Conf.currentUser.credits);
	}

	/**
	 * Credits a pack to the account before the app starts, as its purchase on another device leaves it, so
	 * that every answer the app gets agrees on the balance.
	 */
	static void boughtOnAnotherDevice(JsonObject account, String sku) throws Exception {
		// The PaidStore is not registered here; it serves only to build the purchase JSON that is
		// posted to the backend.
		String data = new PaidStore().buy(sku, account.getAsJsonObject("user").get("id").getAsString());
		api("POST", "/billing/purchase/android", account.get("auth").getAsString(),
				"signed_data=" + URLEncoder.encode(data, "UTF-8") + "&signature=signature");
	}

	/**
	 * The store set to paid, for these tests alone: a buy completes at once, and a purchase stays owned
	 * until the app consumes it. Prices come from the store stand-in.
	 */
	static class PaidStore extends IInAppBillingService.Stub {
		/**
		 * Binds a StoreBillingService in the same process, so getSkuDetails returns its SKU
		 * details.
		 */
		final IInAppBillingService store = IInAppBillingService.Stub.asInterface(new StoreBillingService().onBind(null));
		/**
		 * Purchase JSON keyed by purchase token; insertion order keeps getPurchases listing
		 * purchases oldest first.
		 */
		final Map<String, String> owned = new LinkedHashMap<String, String>();
		/**
		 * The result extras a finished purchase screen would carry for the latest buy, for the
		 * test to hand to onActivityResult.
		 */
		Intent lastResult;

		static PaidStore register() {
			PaidStore store = new PaidStore();
			Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
			// From here on, a bindService call with the billing BIND intent receives this
			// PaidStore as its binder.
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
					new ComponentName("com.android.vending", "PaidStore"), store);
			return store;
		}

		String buy(String sku, String payload) {
			// nanoTime makes each token distinct, so repeated buys in one test add separate owned
			// entries rather than replacing one.
			String token = "token" + System.nanoTime();
			String data = "{\"orderId\":\"order" + token + "\",\"packageName\":\"com.on.android\",\"productId\":\"" + sku
					+ "\",\"purchaseTime\":1,\"purchaseState\":0,\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"" + token + "\"}";
			owned.put(token, data);
			lastResult = new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", "signature");
			return data;
		}

		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) throws android.os.RemoteException {
			return store.getSkuDetails(apiVersion, packageName, type, skus);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
			buy(sku, payload);
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			// FLAG_IMMUTABLE is required for a PendingIntent on newer Android versions; the intent
			// is empty because the purchase is already recorded by buy above.
			result.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(),
					PendingIntent.FLAG_IMMUTABLE));
			return result;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle result = new Bundle();
			result.putInt("RESPONSE_CODE", 0);
			result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(owned.values()));
			ArrayList<String> signatures = new ArrayList<String>();
			// One signature per owned purchase, so both lists keep the same length and the same
			// index order.
			for (int i = 0; i < owned.size(); i++) {
				signatures.add("signature");
			}
			result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
			return result;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Returns 0 for a token that was owned and 8 for one that was not, so consuming the
			// same token twice succeeds only once.
			return owned.remove(purchaseToken) != null ? 0 : 8;
		}
	}
}
