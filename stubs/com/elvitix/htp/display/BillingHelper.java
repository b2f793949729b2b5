/*
 * Stand-in for the store's in-app billing service, which can't be had here. It answers unpaid:
 * setup succeeds, every SKU asked for has details and no purchase, and the purchase flow ends in
 * a failure. Only a test's own call to markPaid makes a SKU owned; then the inventory holds its
 * purchase (state 0) and the flow succeeds for it. Consuming frees the purchases given.
 */
package com.elvitix.htp.display;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {

	public interface SetupListener {
		void onSetupFinished(BillingResult result);
	}

	public interface InventoryListener {
		void onInventoryLoaded(BillingResult result, Inventory inv);
	}

	public interface PurchaseListener {
		void onPurchaseFinished(BillingResult result, Purchase info);
	}

	public interface ConsumeListener {
		void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results);
	}

	private static final Set<String> paidSkus = new HashSet<String>();

	private final String tag;

	public BillingHelper(Context context, String tag) {
		this.tag = tag;
	}

	/** For tests only: marks a SKU as paid. */
	public static synchronized void markPaid(String sku) {
		paidSkus.add(sku);
	}

	private static synchronized boolean isPaid(String sku) {
		return paidSkus.contains(sku);
	}

	public void startSetup(SetupListener listener) {
		listener.onSetupFinished(new BillingResult(BillingResult.OK, "Setup successful"));
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> skus, InventoryListener listener) {
		Inventory inv = new Inventory();
		try {
			for (String sku : skus) {
				JSONObject json = new JSONObject();
				json.put("productId", sku);
				json.put("type", "inapp");
				json.put("price", "$0.99");
				json.put("title", sku);
				json.put("description", sku);
				inv.details.put(sku, new SkuDetails("inapp", json.toString()));
				if (isPaid(sku)) {
					inv.purchases.put(sku, new Purchase(sku, 0, ""));
				}
			}
		} catch (JSONException e) {
			listener.onInventoryLoaded(new BillingResult(BillingResult.ERROR, e.getMessage()), null);
			return;
		}
		listener.onInventoryLoaded(new BillingResult(BillingResult.OK, "Inventory loaded"), inv);
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, PurchaseListener listener, String payload) {
		if (isPaid(sku)) {
			listener.onPurchaseFinished(new BillingResult(BillingResult.OK, "Purchased"), new Purchase(sku, 0, ""));
		} else {
			Log.i(tag, "Purchase of " + sku + " not paid");
			listener.onPurchaseFinished(new BillingResult(BillingResult.ERROR, "Not paid"), null);
		}
	}

	/** The flow ends inside launchPurchaseFlow, so no activity result belongs to it. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void consumeAsync(List<Purchase> purchases, ConsumeListener listener) {
		List<BillingResult> results = new ArrayList<BillingResult>();
		for (Purchase p : purchases) {
			synchronized (BillingHelper.class) {
				paidSkus.remove(p.getSku());
			}
			results.add(new BillingResult(BillingResult.OK, "Consumed " + p.getSku()));
		}
		listener.onConsumeFinished(purchases, results);
	}

	public void dispose() {
	}
}
