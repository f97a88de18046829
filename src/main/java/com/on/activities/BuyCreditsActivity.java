/*
 * Credit purchase screen. It shows localized prices for the two credit packs, falling back to
 * fixed strings if the price fetch has not yet completed. An optional roadblock explains why
 * credits are needed. A tapped pack starts a Play purchase flow, and the returned purchase goes
 * through processPurchase in BaseActivity. When the screen was opened for a blocked feature, the
 * new credits are then spent on that feature and the block is told the outcome.
 */
package com.on.activities;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.on.android.App;
import com.on.android.Billing;
import com.on.android.Conf;
import com.on.android.R;
import com.on.api.API;
import com.on.api.result.BuyCreditProductResult;
import com.on.model.BlockType;
import com.on.utils.SuccessFailRunnable;
import com.on.view.AsyncImageView;

public class BuyCreditsActivity extends BaseActivity {

	/**
	 * Request code for the Play purchase intent, checked in onActivityResult.
	 */
	public static final int PURCHASE_CODE = 800;

	private BlockType block;
	private Billing.CreditProduct product;

	private View roadblock;
	private TextView roadblockTitle;
	private TextView roadblockDesc;
	private AsyncImageView roadblockPic;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_credits);

		// This calls Activity's int overload, which resolves through the CharSequence version and
		// not BaseActivity.setTitle(String), so the navigation mode is left as it is.
		setTitle(R.string.buy_credits);

		String price = "$2.95";
		if (Billing.productPrices.containsKey("on_credits_200")) {
			price = Billing.productPrices.get("on_credits_200");
		}
		((TextView) findViewById(R.id.price_200)).setText(price);
		findViewById(R.id.buy_200).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPurchase("on_credits_200");
			}
		});

		price = "$14.95";
		if (Billing.productPrices.containsKey("on_credits_1250")) {
			price = Billing.productPrices.get("on_credits_1250");
		}
		((TextView) findViewById(R.id.price_1250)).setText(price);
		findViewById(R.id.buy_1250).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				requestPurchase("on_credits_1250");
			}
		});

		roadblock = findViewById(R.id.roadblock);
		roadblockTitle = (TextView) findViewById(R.id.roadblock_title);
		roadblockDesc = (TextView) findViewById(R.id.roadblock_desc);
		roadblockPic = (AsyncImageView) findViewById(R.id.pic);

		Bundle extras = getIntent().getExtras();
		roadblock.setVisibility(View.GONE);
		roadblockPic.setVisibility(View.GONE);
		if (extras != null) {
			// A product extra takes priority over a block extra for the roadblock text.
			this.product = (Billing.CreditProduct) extras.getSerializable("product");
			this.block = (BlockType) extras.getSerializable("block");
			if (this.product != null) {
				roadblock.setVisibility(View.VISIBLE);
				if (this.product.title != null) {
					roadblockTitle.setText(this.product.title);
					roadblockDesc.setText(this.product.desc);
				} else {
					// Without a custom title, the text is built from the cost and the user's
					// current credit balance.
					roadblockTitle.setText("This service costs " + this.product.price + " credits");
					roadblockDesc.setText("You have " + Conf.currentUser.credits + " credits");
				}
			} else if (this.block != null) {
				roadblock.setVisibility(View.VISIBLE);
				if (this.block.title_billing != null) {
					roadblockTitle.setText(this.block.title_billing);
					roadblockDesc.setText(this.block.description_billing);
				} else {
					roadblockTitle.setText("This service costs " + this.block.cost + " credits");
					roadblockDesc.setText("You have " + Conf.currentUser.credits + " credits");
				}
			}
		}
	}

	protected void requestPurchase(String productCode) {
		try {
			// Requests a buy intent from billing API version 3 and passes the user id as the
			// developer payload.
			Bundle buyIntentBundle = billingService.getBuyIntent(3, getPackageName(), productCode, "inapp", Conf.currentUser.id + "");
			PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
			startIntentSenderForResult(pendingIntent.getIntentSender(),
					PURCHASE_CODE, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
					Integer.valueOf(0));
		} catch (Exception e) {
			// Any failure, including an unbound billing service, shows the "not supported"
			// message.
			toast(getString(R.string.in_app_billing_not_supported));
			e.printStackTrace();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == PURCHASE_CODE) {
			// The result is set to OK before processing, so the calling screen sees OK even if the
			// server step later fails.
			setResult(RESULT_OK);

			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			showPopupLoading();
			processPurchase(purchaseData, signature, new SuccessFailRunnable() {
				@Override
				public void done(boolean success) {
					if (success && block != null) {
						// spend the credits on the blocked product
						App.api.buyCreditProduct(block.product, new API.APICallback<BuyCreditProductResult> () {
							@Override
							public void gotAPI(BuyCreditProductResult result) {
								hideLoading();
								if (result.purchase_ok) {
									Billing.setPremiumStatus(result.credit_balance);
									block.success();
								} else {
									toast("Unable to spend credits!");
									block.failed();
								}
								finish();
							}

							@Override
							public void requestFailed() {
								hideLoading();
								block.failed();
								finish();
							}
						});
					} else if (success) {
						finish();
					} else {
						// The unconsumed purchase stays with Play, so processExistingPurchases
						// retries it on the next billing connection.
						toast("Error processing your purchase, it will be retried later.  If this continues, please contact support.");
						if (block != null) {
							block.failed();
						}
						finish();
					}
				}
			});
		}
	}
}
