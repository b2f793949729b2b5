/*
 * Builds StoreActivity over BillingHelper, which lists every SKU at $0.99 and treats it as unpaid
 * until markPaid is called. Unpaid rows load unchecked and enabled, and buying one fails. A paid
 * SKU loads checked and disabled, and the consume button frees it.
 */
package com.elvitix.htp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.CheckBox;

import com.elvitix.htp.display.BillingHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StoreActivityTest {

	private static CheckBox row(StoreActivity store, int i) {
		return (CheckBox) ((ViewGroup) store.findViewById(R.id.storeItemRowLayout)).getChildAt(i);
	}

	@Test
	public void storeListsSkusLeavesBuyUnpaidAndConsumesAPaidSku() {
		StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		String[] skus = {"android.test.purchased", "android.test.canceled", "android.test.item_unavailable"};
		for (int i = 0; i < 3; i++) {
			// Each row is a CheckBox labelled with the SKU and its price, joined by a colon.
			assertEquals(skus[i] + ":$0.99", row(store, i).getText());
			assertFalse(row(store, i).isChecked());
			assertTrue(row(store, i).isEnabled());
		}
		assertFalse(store.findViewById(R.id.buyButton).isEnabled());
		row(store, 0).performClick();
		assertTrue(store.findViewById(R.id.buyButton).isEnabled());
		AppDriver.tap(store, R.id.buyButton);
		// The purchase of an unpaid SKU fails, yet the row keeps its check and stays enabled;
		// clicking the row again unchecks it and disables buy.
		assertTrue(row(store, 0).isChecked());
		assertTrue(row(store, 0).isEnabled());
		row(store, 0).performClick();
		assertFalse(store.findViewById(R.id.buyButton).isEnabled());

		// markPaid changes static state, so the next activity's inventory query sees this SKU as
		// purchased.
		BillingHelper.markPaid("android.test.canceled");
		store = Robolectric.buildActivity(StoreActivity.class).setup().get();
		assertTrue(row(store, 1).isChecked());
		assertFalse(row(store, 1).isEnabled());
		AppDriver.tap(store, R.id.storeConsumeButton);
		assertFalse(row(store, 1).isChecked());
		assertTrue(row(store, 1).isEnabled());
	}
}
