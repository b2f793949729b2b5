/*
 * Part of the in-app billing stand-in (see BillingHelper): the item details and the purchases
 * that one inventory query found.
 */
package com.elvitix.htp.display;

import java.util.HashMap;
import java.util.Map;

public class Inventory {

	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public boolean hasDetails(String sku) {
		return details.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
