/*
 * Lists three test product IDs as checkboxes, lets the user buy one test item and consume checked
 * purchases through BillingHelper. onCreate builds the ID list and buttons, then starts billing
 * setup; the setup callback queries inventory, and the inventory listener inflates one checkbox
 * row per ID that has details, storing it in skuChecks and tagging it with its SkuDetails.
 * Purchased items start checked and disabled. The buy button is enabled only while some enabled
 * row is checked, and consuming reads the saved inventory to pick purchases, then re-enables their
 * rows when the helper reports back.
 */
package com.elvitix.htp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.exam.ExamUtils;

import com.elvitix.htp.display.BillingHelper;
import com.elvitix.htp.display.BillingResult;
import com.elvitix.htp.display.Inventory;
import com.elvitix.htp.display.Purchase;
import com.elvitix.htp.display.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreActivity extends Activity {
	private List<String> skus;

	private Map<String, CheckBox> skuChecks;
	private Button buyButton;
	private Button consumeButton;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("StoreActivity", "onActivityResult: "+resultCode);
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.store_activity);
		// The order of this list is the order in which rows are added in onInventoryLoaded.
		skus = new ArrayList<String>();
		skus.add("android.test.purchased");
		skus.add("android.test.canceled");
		skus.add("android.test.item_unavailable");
		
		buyButton = (Button) findViewById(R.id.buyButton);
		// Starts disabled; only updateBuyButton turns it on, once a row exists that is both
		// checked and enabled.
		buyButton.setEnabled(false);
		buyButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				purchaseTestItem();
			}
		});
		
		consumeButton = (Button) findViewById(R.id.storeConsumeButton);
		consumeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				consumeSelected();
			}
		});
		
		// Filled by onInventoryLoaded; until then updateBuyButton and consumeSelected loop over
		// nothing.
		skuChecks = new HashMap<String, CheckBox>();
		
		billingHelper = new BillingHelper(this,ExamUtils.logTag);
		billingHelper.startSetup(new BillingHelper.SetupListener() {
			
			@Override
			public void onSetupFinished(BillingResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d("StoreActivity", "Problem setting up In-app Billing: " + result);
				}
				Log.i("StoreActivity", "In-app Billing set up: " + result);
				// The inventory query is made from inside the setup callback, so it runs only
				// after setup reports, whatever its outcome.
				billingHelper.queryInventoryAsync(true, skus, inventoryListener);
			}
		});
	}
	
	private void purchaseTestItem() {
		billingHelper.launchPurchaseFlow(this, "android.test.purchased", 4096, purchaseListener, "TEST");

	}
	
	BillingHelper billingHelper;
	
	BillingHelper.InventoryListener inventoryListener = new BillingHelper.InventoryListener() {
		
		@Override
		public void onInventoryLoaded(BillingResult result, Inventory inv) {
			// On failure no rows are added and inventory stays unset, so the store shows no items.
			if (result.isFailure()) {
				return;
			}
			// Kept for consumeSelected, which looks up purchases in it by product ID.
			inventory = inv;
			ViewGroup g = (ViewGroup) findViewById(R.id.storeItemRowLayout);
			
			for (String sku:skus) {
				if (inv.hasDetails(sku)) {
					SkuDetails d = inv.getSkuDetails(sku);
					
					CheckBox row = (CheckBox) getLayoutInflater().inflate(R.layout.store_row_layout, null);
					row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						
						@Override
						public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
							updateBuyButton();
						}

					});
					row.setPadding(5, 5, 5, 5);
					// The tag lets consumeSelected get back from a checkbox to its product ID.
					row.setTag(d);
					// Owned items appear checked but disabled, so updateBuyButton ignores them
					// while consumeSelected still picks them up.
					if (inv.hasPurchase(sku)) {
						Log.i("StoreActivity", sku+": is Purchased");
						row.setChecked(true);
						row.setEnabled(false);
					} else {
						row.setChecked(false);
					}
					g.addView(row);
					// For example the label reads "android.test.purchased:" followed by the price
					// string from the details.
					row.setText(sku + ":" + d.getPrice());
					skuChecks.put(sku, row);
					Log.i("StoreActivity", sku+":"+d.getPrice());
				} else {
					Log.w("StoreActivity", "SKU: "+sku+" has no details");
				}
			}
			
		}
	};
	
	private Inventory inventory;

	// handles the result of a purchase
	BillingHelper.PurchaseListener purchaseListener = new BillingHelper.PurchaseListener() {
		
		@Override
		public void onPurchaseFinished(BillingResult result, Purchase info) {
			Log.i("StoreActivity", "PR1:"+result.getResponse());
			if (result.isFailure()) {
				// Handle error
				Log.d("StoreActivity", "Error purchasing: " + result);
				return;
			} else if (info.getSku().equals("2014.2018.techpool")) {
					
			} else if (info.getSku().equals("2011.2015.genpool")) {
				
			} else if (info.getSku().equals("2012.2016.extrapool")) {
				
			} else if (info.getSku().equals("currentpool")) {
				
			} else if (info.getSku().equals("android.test.purchased")) {
				Log.i("StoreActivity", "SIG:"+info.getSignature());
				CheckBox cb = skuChecks.get(info.getSku());
				if (cb != null) {
					cb.setEnabled(false);
				}
			} else {
				Log.i("StoreActivity", "result: "+result.getMessage());
			}
		}
	};
	
	BillingHelper.ConsumeListener consumeListener = new BillingHelper.ConsumeListener() {
		
		@Override
		public void onConsumeFinished(List<Purchase> purchases, List<BillingResult> results) {
			for (Purchase p:purchases) {
				CheckBox cb = skuChecks.get(p.getSku());
				cb.setChecked(false);
				cb.setEnabled(true);
			}
			
		}
	};

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The check lets onDestroy run even if onCreate never created the helper; clearing the
		// field afterwards drops the disposed instance.
		if (billingHelper != null) {
			billingHelper.dispose();
			Log.d("StoreActivity", "iabHelper disposed");
		}
		billingHelper = null;
	}
	
	/**
	 * Gathers every checked row whose purchase in the saved inventory has state 0 and consumes
	 * them in one async call; nothing is sent when none qualify.
	 */
	private void consumeSelected() {
		List<Purchase> purchases = new ArrayList<Purchase>();
		
		for (CheckBox cb:skuChecks.values()) {
			if (cb.isChecked()) {
				SkuDetails d = (SkuDetails) cb.getTag();
				Purchase p = inventory.getPurchase(d.getProductId());
				if (p.getPurchaseState() == 0) {
					purchases.add(p);
				}
			}
		}
		if (!purchases.isEmpty()) {
			billingHelper.consumeAsync(purchases,consumeListener);
		}
	}
	
	/* Enables the buy button if any unpurchased item is selected */
	private void updateBuyButton() {
		boolean selected = false;
		for (CheckBox cb:skuChecks.values()) {
			// A purchased row is checked but disabled, so it alone never enables buying; a
			// checked, enabled row does.
			if (cb.isChecked() && cb.isEnabled()) {
				selected = true;
				break;
			}
		}
		buyButton.setEnabled(selected);
	}
}
