package com.on.api.result;

import com.on.view.GenericPopup;

import java.util.HashMap;

public class AccountStatusResult extends APIResult {
	public int unread_activity = 0;
	public int unread_messages = 0;
	
	/**
	 * purchase_ok and credit_balance mirror the fields in BuyCreditProductResult.
	 */
	public boolean purchase_ok;
	public int credit_balance;
	public GenericPopup rate;
	
	/**
	 * arbitrary mapping for flurry reporting
	 * w/ event name, key, value.
	 */
	public HashMap<String, HashMap<String, String>> custom_flurry_events;
}
