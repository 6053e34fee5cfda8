/* Stand-in for the Google Play Billing library (see README): only what GoerIapPlugin calls, over PlayStore. */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult detailsResult);
}
