/*
 * Parses one JSON product record, keeping the raw text for toString and reading productId, price
 * and title from it.
 */
package com.elvitix.htp.display;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    String json;
    
    String productId;
    String title;
    String price;

    /**
     * Malformed JSON throws JSONException; a missing key leaves its field as the empty string that
     * optString returns.
     */
    public SkuDetails(String itemType, String line) throws JSONException {
        json = line;

        JSONObject object = new JSONObject(json);

        productId = object.optString("productId");
        price = object.optString("price");
        title = object.optString("title");
    }

    public String getProductId() {
        return productId;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + json;
    }
}
