// Stand-in for Google Play's billing service (the store cannot be had here). It sells "inapp"
// products that its caller names, and it answers unpaid: nothing is owned and the purchase
// screen ends RESULT_CANCELED, unless a test's own call sets another result.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingStandIn extends IInAppBillingService.Stub {
    public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
    private static final String INAPP = "inapp";
    private static final int RESULT_OK = 0;
    private static final int RESULT_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_DEVELOPER_ERROR = 5;
    private static final int RESULT_ITEM_ALREADY_OWNED = 7;

    private final Context mContext;
    private final Map<String, String> mProducts = new LinkedHashMap<>();
    /**
     * Kept only in memory, so ownership is lost when this object goes, unlike Play, which keeps it
     * on the account.
     */
    private final ArrayList<String> mOwned = new ArrayList<>();
    private int mScreenResult = Activity.RESULT_CANCELED;
    private String mBuying;

    public InAppBillingStandIn(Context context) {
        mContext = context;
    }

    /** A product the store sells. */
    public void addProduct(String sku, String title, String price) {
        try {
            // Play's details also carry description, price_amount_micros and price_currency_code,
            // which this JSON lacks.
            mProducts.put(sku, new JSONObject().put("productId", sku).put("type", INAPP)
                    .put("title", title).put("price", price).toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** For tests only: how the purchase screen ends from now on. */
    public void setPurchaseResult(int resultCode) {
        mScreenResult = resultCode;
    }

    /** The purchase screen ends: its result code, and the item is owned once it is paid. */
    public int finishPurchaseScreen() {
        if (mScreenResult == Activity.RESULT_OK && mBuying != null) {
            mOwned.add(mBuying);
        }
        mBuying = null;
        return mScreenResult;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Only inapp is supported; Play also answers RESULT_OK for subs where subscriptions are
        // offered.
        return INAPP.equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (!INAPP.equals(type) || skus == null) {
            answer.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
            return answer;
        }
        ArrayList<String> details = new ArrayList<>();
        for (String sku : skus) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku));
            }
        }
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!INAPP.equals(type) || !mProducts.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (mOwned.contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            mBuying = sku;
            Intent screen = new Intent(ACTION_PURCHASE).setPackage("com.android.vending").putExtra("sku", sku);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(mContext, 0, screen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", INAPP.equals(type) ? RESULT_OK : RESULT_DEVELOPER_ERROR);
        // Play also returns INAPP_PURCHASE_DATA_LIST and INAPP_DATA_SIGNATURE_LIST; only the SKU
        // list is given here.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(mOwned));
        return answer;
    }
}
