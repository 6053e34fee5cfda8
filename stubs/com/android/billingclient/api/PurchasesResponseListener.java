/* Stand-in for the Google Play Billing library (see README): only what GoerIapPlugin calls, over PlayStore. */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesResponseListener {
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
