/*
 * Bridges Google Play in-app billing (API version 3, "inapp" items) to JavaScript. The constructor
 * binds to the billing service; mService and isBillingSupportResponse are set later in
 * onServiceConnected, and until then both bridge methods refuse to work. getSKUDetails answers
 * through callbacks, while purchaseSku reports its outcome only as device events carrying a
 * "theme" key, sent either directly or after the purchase screen returns through the activity
 * listener. purchasingIAP holds the SKU of the single purchase in progress and is cleared on every
 * completion path.
 */
package com.fenrotra.iap;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.crashlytics.android.Crashlytics;
import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.ArrayList;

import org.json.JSONObject;

public class IAPModule extends ReactContextBaseJavaModule {
    /**
     * Passed with the buy intent and checked in onActivityResult to pick out this module's
     * purchase results.
     */
    private static final int REQUEST_CODE_PURCHASE = 198591;
    private String TAG = "IAPModule";

    private IInAppBillingService mService = null;
    private boolean isBillingSupportResponse = false;
    ReactApplicationContext mReactContext = null;
    /**
     * Written by bridge-method calls and read in the activity-result callback, which can run on
     * different threads; non-empty means a purchase is in progress.
     */
    private volatile String purchasingIAP = null;
    /**
     * Result of bindService only; it being true does not mean the service has connected yet.
     */
    private boolean isServiceConnectionSuccess = false;


    public IAPModule(ReactApplicationContext reactContext) {
        super(reactContext);

        mReactContext = reactContext;

        // Registered before any purchase can start, so the purchase screen's result is always
        // delivered here.
        mReactContext.addActivityEventListener(mActivityEventListener);

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        isServiceConnectionSuccess = mReactContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }


    @Override
    public void onCatalystInstanceDestroy() {

    }

    @Override
    public String getName() {
        return "IAPModule";
    }

    /**
     * @param obtainIAPs // Array String
     */
    @ReactMethod
    void getSKUDetails(final ReadableArray obtainIAPs, final Callback callback, final Callback errorCallback) {
        Crashlytics.log(Log.DEBUG, TAG, "getSKUDetails : " + obtainIAPs.toString());
        // mService and isBillingSupportResponse are filled asynchronously, so a call made right
        // after construction lands here.
        if (mReactContext == null || mService == null || !isServiceConnectionSuccess || !isBillingSupportResponse) {
            errorCallback.invoke("IAP not initialized");
            return;
        }

        // Each entry is turned into a string, and a null entry stays null in the query list.
        final ArrayList<Object> rawSkus = obtainIAPs.toArrayList();
        final ArrayList<String> skus = new ArrayList<>(rawSkus.size());
        for (Object rawSku : rawSkus) {
            skus.add(rawSku != null ? rawSku.toString() : null);
        }

        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);

        try {
            // Any RemoteException here, or a JSONException or missing field while parsing the
            // details below, ends in the catch and reaches errorCallback with the exception text.
            Bundle skuDetails = mService.getSkuDetails(3, mReactContext.getApplicationContext().getPackageName(), "inapp", query);
            Crashlytics.log(Log.DEBUG, TAG, "getSkuDetails() - success return Bundle");

            int response = skuDetails.getInt("RESPONSE_CODE");

            // A non-zero code means the query failed; only a code of 0 means the details list can
            // be read.
            if (response != 0) {
                errorCallback.invoke("Failed to get Sku Details");
                return;
            }

            WritableNativeArray retArray = new WritableNativeArray();
            ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
            // Each detail string is a JSON object reduced to productId, title and price, in the
            // order returned.
            for (String thisResponse : responseList) {
                WritableNativeMap map = new WritableNativeMap();
                JSONObject object = new JSONObject(thisResponse);
                map.putString("productId", object.getString("productId"));
                map.putString("title", object.getString("title"));
                map.putString("price", object.getString("price"));

                retArray.pushMap(map);
            }

            callback.invoke(retArray);
        } catch (Exception e) {
            Crashlytics.log(Log.DEBUG, TAG, "getSkuDetails() - fail!");
            errorCallback.invoke("Exception : " + e.toString());
        }
    }

    @ReactMethod
    void purchaseSku(final String sku) {
        Crashlytics.log(Log.DEBUG, TAG, "purchaseSku : " + sku);
        // Unlike getSKUDetails, this returns with no event, so JavaScript hears nothing if billing
        // is not ready.
        if (mReactContext == null || mService == null || !isServiceConnectionSuccess || !isBillingSupportResponse) {
            return;
        }

        try {
            // Only one purchase runs at a time; a second request while one is in progress is
            // dropped with only a log line.
            if (purchasingIAP != null && purchasingIAP.length() > 0) {
                Crashlytics.log(Log.DEBUG, TAG, "Already purchasing please wait");
                return;
            }

            ArrayList<String> skus = new ArrayList<>();
            skus.add(sku);

            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);

            Bundle skuDetails;
            try {
                // The SKU is looked up first so that an unknown or failing query aborts before
                // purchasingIAP is set.
                skuDetails = mService.getSkuDetails(3, mReactContext.getApplicationContext().getPackageName(), "inapp", query);
                Crashlytics.log(Log.DEBUG, TAG, "getSkuDetails() - success return Bundle");
            } catch (Exception e) {
                Crashlytics.log(Log.DEBUG, TAG, "getSkuDetails() - fail!");
                return;
            }

            int response = skuDetails.getInt("RESPONSE_CODE");
            Crashlytics.log(Log.DEBUG, TAG, "getSkuDetails() - \"RESPONSE_CODE\" return " + String.valueOf(response));

            if (response != 0) {
                return;
            }

            // Set before the buy intent is requested so that the exception and error paths below
            // report this SKU as the "theme".
            purchasingIAP = sku;

            Bundle reqBundle = mService.getBuyIntent(3, mReactContext.getApplicationContext().getPackageName(), sku, "inapp", "musicbox");

            PendingIntent buyIntent = (PendingIntent) reqBundle.getParcelable("BUY_INTENT");

            Activity currentActivity = getCurrentActivity();

            // Without an activity the purchase screen cannot be launched, so an error event is
            // sent and purchasingIAP cleared.
            if (currentActivity == null) {
                Crashlytics.log(Log.DEBUG, TAG, "Current activity is null");
                sendPurchaseError();
                return;
            }

            // When no buy intent is returned, the owned purchases are queried instead and reported
            // as already purchased.
            if (buyIntent != null && buyIntent.getIntentSender() != null) {
                currentActivity.startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_PURCHASE, new Intent(), 0, 0, 0);
            } else {
                Bundle ownedItems = mService.getPurchases(3, mReactContext.getApplicationContext().getPackageName(), "inapp", null);

                int retCode = ownedItems.getInt("RESPONSE_CODE");
                if (retCode == 0) {
                    ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                    // One event is sent per owned SKU, each carrying purchasingIAP:
                    // "purchasedAlready" for a match, otherwise "purchasedAlreadySilent". Owning a
                    // and b while buying b gives a silent event and then a normal one.
                    for (int i = 0; i < ownedSkus.size(); ++i) {
                        if (ownedSkus.get(i).compareTo(purchasingIAP) == 0) {
                            WritableMap params = new WritableNativeMap();
                            params.putString("theme", purchasingIAP);
                            sendReactEvent("purchasedAlready",params);
                        } else {
                            WritableMap params = new WritableNativeMap();
                            params.putString("theme", purchasingIAP);
                            sendReactEvent("purchasedAlreadySilent",params);
                        }
                    }
                }

                // No activity result will follow in this branch, so the in-progress marker is
                // cleared here.
                purchasingIAP = null;
            }
        } catch (Exception e) {
            // Exceptions from getBuyIntent, getPurchases or launching the screen all become a
            // "purchaseError" event.
            Crashlytics.log(Log.DEBUG, TAG, "Exception : " + e.toString());
            sendPurchaseError();
        }
    }

    /**
     * Reads purchasingIAP into the event before clearing it, so the order of these steps matters.
     */
    private void sendPurchaseError() {
        WritableMap params = new WritableNativeMap();
        params.putString("theme", purchasingIAP);
        sendReactEvent("purchaseError", params);
        purchasingIAP = null;
    }

    private final ActivityEventListener mActivityEventListener = new BaseActivityEventListener() {

        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results for other request codes pass through untouched and leave purchasingIAP as it
            // is.
            if (requestCode == REQUEST_CODE_PURCHASE) {
                WritableMap params = new WritableNativeMap();
                params.putString("theme", purchasingIAP);

                switch (resultCode) {
                    case Activity.RESULT_OK:
                        Crashlytics.log(Log.DEBUG, TAG, "IAP successful response for " + purchasingIAP);
                        sendReactEvent("purchaseSuccess",params);
                        break;
                    case Activity.RESULT_CANCELED:
                        Crashlytics.log(Log.DEBUG, TAG, "IAP canceled response for " + purchasingIAP);
                        sendReactEvent("purchaseCanceled",params);
                        break;
                    // Any other result code is reported through sendPurchaseError, which also
                    // clears purchasingIAP.
                    default:
                        Crashlytics.log(Log.DEBUG, TAG, "IAP error response for " + purchasingIAP);
                        sendPurchaseError();
                        break;
                }

                // Clearing here ends the purchase so the next purchaseSku call is accepted.
                purchasingIAP = null;
            }
        }
    };

    private ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mServiceConn = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            Crashlytics.log(Log.DEBUG, TAG, "onServiceConnected()");
            // Once this is set and billing support is confirmed below, both bridge methods stop
            // returning early.
            mService = IInAppBillingService.Stub.asInterface(service);

            try {
                // A return value of 0 means supported; on an exception the flag stays false and
                // the module remains unusable.
                isBillingSupportResponse = mService.isBillingSupported(3, mReactContext.getApplicationContext().getPackageName(), "inapp") == 0;
                Crashlytics.log(Log.DEBUG, TAG, "isBillingSupported() - success : return " + String.valueOf(isBillingSupportResponse));

            } catch (Exception e) {
                e.printStackTrace();
                Crashlytics.log(Log.DEBUG, TAG, "isBillingSupported() - fail!");

            }
        }
    };

    private void sendReactEvent(final String eventName, @Nullable final WritableMap params) {
        Crashlytics.log(Log.DEBUG, TAG, "Sending react event " + eventName);
        // The event is emitted on the JS queue thread; params may be null and is passed to emit as
        // given.
        mReactContext.runOnJSQueueThread(new Runnable() {
            @Override
            public synchronized void run() {
                mReactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(eventName, params);
            }
        });
    }

}
