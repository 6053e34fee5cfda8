/* Stand-in for the Google Play Billing library (see README): only what GoerIapPlugin calls, over PlayStore. */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {
    private final String purchaseToken;
    private final List<String> products;

    Purchase(String purchaseToken, String productId) {
        this.purchaseToken = purchaseToken;
        this.products = Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public List<String> getProducts() {
        return products;
    }
}
