/*
 * Reports whether a purchase succeeded and the resulting credit balance.
 */
package com.on.api.result;

public class BuyCreditProductResult extends APIResult {
	public boolean purchase_ok;
	public int credit_balance;
}
