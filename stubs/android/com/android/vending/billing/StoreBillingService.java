package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Play Store's billing service (a store can't be had here), bound by the action
 * "com.android.vending.billing.InAppBillingService.BIND". It knows the app's two credit packs and their
 * prices, owns no purchases for anybody, and never completes a purchase: a buy request is answered
 * with BILLING_UNAVAILABLE, so the user sees it not go through.
 */
public class StoreBillingService extends Service {
	static final int RESULT_OK = 0;
	static final int RESULT_BILLING_UNAVAILABLE = 3;
	static final int RESULT_ITEM_UNAVAILABLE = 4;

	private static final Map<String, String> PRICES = new LinkedHashMap<String, String>();
	static {
		PRICES.put("on_credits_200", "$1.99");
		PRICES.put("on_credits_1250", "$9.99");
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new IInAppBillingService.Stub() {
			@Override
			public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
				ArrayList<String> details = new ArrayList<String>();
				ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
				for (String sku : skus == null ? new ArrayList<String>() : skus) {
					if (PRICES.containsKey(sku)) {
						try {
							details.add(new JSONObject().put("productId", sku).put("type", type)
									.put("price", PRICES.get(sku)).toString());
						} catch (JSONException e) {
							throw new IllegalStateException(e);
						}
					}
				}
				Bundle result = response(RESULT_OK);
				result.putStringArrayList("DETAILS_LIST", details);
				return result;
			}

			@Override
			public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
				return response(PRICES.containsKey(sku) ? RESULT_BILLING_UNAVAILABLE : RESULT_ITEM_UNAVAILABLE);
			}

			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
				Bundle result = response(RESULT_OK);
				result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
				result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
				return result;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				return RESULT_ITEM_UNAVAILABLE;
			}
		};
	}

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}
}
