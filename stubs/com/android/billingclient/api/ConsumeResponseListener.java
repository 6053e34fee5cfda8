/* Stand-in for the Google Play Billing library (see README): only what GoerIapPlugin calls, over PlayStore. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(BillingResult result, String purchaseToken);
}
