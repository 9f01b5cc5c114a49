/*
 * Parses the purchase JSON once in the constructor and keeps only the product id and the token.
 */
package com.beldenex.timemachine.audio.payment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as the billing service reports it: the purchase JSON (INAPP_PURCHASE_DATA) and its
 * signature. Throws JSONException when the data is not a JSON object.
 */
class Purchase {

    private final String mSku;
    private final String mToken;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        // Uses "token" when present, otherwise "purchaseToken"; optString gives an empty string
        // when both are absent, as it does for a missing productId.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }
}
