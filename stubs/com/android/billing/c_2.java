// Stand-in for the in-app billing helper of the app store's sample code: no store here, so setup succeeds but every purchase ends unpaid.
package com.android.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

public class c_2 {

    public interface a_2 {
        void onIabPurchaseFinished(IabResult result, f purchase);
    }

    public interface b_2 {
        void onIabSetupFinished(IabResult result);
    }

    private final Handler mHandler;
    private boolean mDebugLog;
    private String mDebugTag = "IabHelper";
    private boolean mSetupDone;

    public c_2(Context context, String base64PublicKey) {
        mHandler = new Handler(context.getMainLooper());
    }

    public void a(boolean enable, String tag) {
        mDebugLog = enable;
        mDebugTag = tag;
    }

    /**
     * Reports the setup result on the main thread, as the store's service connection would.
     */
    public void a(final b_2 listener) {
        mSetupDone = true;
        logDebug("Setup finished");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(BillingHelper.BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    /**
     * Starts no store activity: the listener gets a failure result and no purchase at once.
     */
    public void a(Activity activity, String sku, int requestCode, a_2 listener, String payload) {
        String message = mSetupDone ? "No billing service: " + sku + " cannot be bought here."
                : "Billing helper is not set up.";
        logDebug(message);
        listener.onIabPurchaseFinished(new IabResult(BillingHelper.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, message), null);
    }

    /**
     * No purchase flow ever waits for a result, so no request code belongs to this helper.
     */
    public boolean a(int requestCode, int resultCode, Intent data) {
        logDebug("Result for request code " + requestCode + " is not for the billing helper");
        return false;
    }

    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(mDebugTag, message);
        }
    }
}
