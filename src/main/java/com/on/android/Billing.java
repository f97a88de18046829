/*
 * Holds credit prices for in-app products and acts on a BlockType, the server's description of a
 * gated feature. showBlock either shows an informational popup or, for a credits block, asks the
 * user to confirm, calls the API to buy the product and reports success or failure back to the
 * block. A user without enough credits is sent to the billing screen instead. setPremiumStatus
 * keeps the locally cached credit balance in step.
 */
package com.on.android;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.on.activities.BaseActivity;
import com.on.api.API;
import com.on.api.result.AccountStatusResult;
import com.on.api.result.BuyCreditProductResult;
import com.on.model.BlockType;

import java.io.Serializable;
import java.util.HashMap;

public class Billing {
	public static final String CREDITS_200 = "on_credits_200";
	public static final String CREDITS_1250 = "on_credits_1250";
	
	public static class CreditProduct implements Serializable {
		public String title, desc;
		public int price;
		
		public CreditProduct(int price) {
			this.price = price;
		}
		
		public CreditProduct(String title, String desc, int price) {
			this.title = title;
			this.desc = desc;
			this.price = price;
		}
	}
	
	/**
	 * The first two products carry only a price; the feature products also carry a title and a
	 * description.
	 */
	public static final CreditProduct MESSAGE_PACKAGE = new CreditProduct(200);
	public static final CreditProduct PRIORITY_MESSAGE = new CreditProduct(100);
	public static final CreditProduct FEATURE_NEAR = new CreditProduct("Feature - Near Me", "Feature your picture at the top of the screen for people near you!", 150);
	public static final CreditProduct FEATURE_COUNTRY = new CreditProduct("Feature - Country", "Feature your picture at the top of the screen for people in your country!", 300);
	public static final CreditProduct FEATURE_WORLD = new CreditProduct("Feature - Worldwide", "Feature your picture at the top of the screen for people worldwide!", 600);
	
	public static final HashMap<String, String> productPrices = new HashMap<String, String>();
	
	/**
	 * Saves the user only when the balance actually changed; with no current user it does nothing.
	 */
	public static void setPremiumStatus(int credits) {
		if(Conf.currentUser != null && Conf.currentUser.credits != credits) {
			Conf.currentUser.credits = credits;
			Conf.saveCurrentUser();
		}
	}
	
	public static void fetchPremiumStatus() {
		if(Conf.currentUser != null) {
			App.api.getAccountStatus(new API.APICallback<AccountStatusResult>() {
				@Override
				public void gotAPI(AccountStatusResult apiResult) {
					setPremiumStatus(apiResult.credit_balance);
					// Also stores the server's rating popup, which App.promptForRating checks
					// later.
					App.pendingRatingPopup = apiResult.rate;
				}
				
				@Override
				public void requestFailed() { }
			});
		}
	}
	
	public static void showBlock(final BaseActivity context, final BlockType block) {
		if(context == null || block == null)
			return;
		
		// Block types match case-insensitively, and any other type does nothing.
		if("POPUP".equalsIgnoreCase(block.type)) {
			new AlertDialog.Builder(context)
				.setTitle(block.title_popup)
				.setMessage(block.description_popup)
				.setPositiveButton(block.button_accept, null)
				.create().show();
		}
		else if("CREDITS".equalsIgnoreCase(block.type)) {
			// A balance equal to the cost counts as enough: 150 credits cover a cost of 150.
			if(Conf.currentUser.credits >= block.cost) {
				// Confirm spending credits on the product
				
				new AlertDialog.Builder(context)
					.setTitle(block.title_popup)
					.setMessage(block.description_popup)
					.setNegativeButton(block.button_cancel, new DialogInterface.OnClickListener() {		
						@Override
						public void onClick(DialogInterface dialog, int which) {
							block.failed();
						}
					})
					.setPositiveButton(block.button_accept, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int which) {
							context.showPopupLoading();
							
							// Each outcome first hides the loading popup, then calls success or
							// failed on the block, so the caller learns the result either way.
							App.api.buyCreditProduct(block.product, new API.APICallback<BuyCreditProductResult>() {
								@Override
								public void gotAPI(BuyCreditProductResult apiResult) {
									context.hideLoading();
									
									if(apiResult.purchase_ok) {
										// Uses the balance returned by the server rather than
										// subtracting the cost locally.
										setPremiumStatus(apiResult.credit_balance);
										context.toast(R.string.purchase_successful);
										block.success();
									} else {
										context.toast(R.string.purchase_unsuccessful);
										block.failed();
									}
								}
								
								@Override
								public void requestFailed() {
									context.hideLoading();
									context.toast(R.string.purchase_failed);
									block.failed();
								}
							});
						}
					}).create().show();
				
			} else {
				// Not enough credits, prompt for credit purchase
				context.showBilling(block);
			}
		}
	}
}
