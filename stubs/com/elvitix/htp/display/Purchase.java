/*
 * Part of the in-app billing stand-in (see BillingHelper): one owned item.
 */
package com.elvitix.htp.display;

public class Purchase {

	private final String sku;
	private final int purchaseState;
	private final String signature;

	public Purchase(String sku, int purchaseState, String signature) {
		this.sku = sku;
		this.purchaseState = purchaseState;
		this.signature = signature;
	}

	public String getSku() {
		return sku;
	}

	/** 0 purchased. */
	public int getPurchaseState() {
		return purchaseState;
	}

	public String getSignature() {
		return signature;
	}
}
