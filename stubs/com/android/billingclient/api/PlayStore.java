/*
 * Stand-in for the Play Store app and its billing service (see README). Its catalog is catalog.json beside it. It
 * answers unpaid: no flow buys anything and nothing is owned. Only the tests set it to paid; then a flow buys the
 * product with a fresh token, the store holds it as owned until it is consumed, and a flow for an owned product fails.
 */
package com.android.billingclient.api;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

final class PlayStore {
    /** Set only by code among the tests. */
    static boolean paid;
    /** Bought and not yet consumed, by purchase token. */
    static final Map<String, Purchase> owned = new LinkedHashMap<>();
    private static Map<String, ProductDetails> catalog;

    private PlayStore() {}

    static synchronized ProductDetails product(String productId) {
        if (catalog == null) {
            catalog = new LinkedHashMap<>();
            try (InputStream in = PlayStore.class.getResourceAsStream("catalog.json");
                 Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
                JSONArray products = new JSONArray(scanner.next());
                for (int i = 0; i < products.length(); i++) {
                    ProductDetails details = new ProductDetails(products.getJSONObject(i));
                    catalog.put(details.getProductId(), details);
                }
            } catch (java.io.IOException | JSONException e) {
                throw new IllegalStateException("unreadable catalog.json", e);
            }
        }
        return catalog.get(productId);
    }

    static synchronized boolean isPaid() {
        return paid;
    }

    /** A new owned purchase, or null when the product is owned and not yet consumed. */
    static synchronized Purchase buy(String productId) {
        for (Purchase purchase : owned.values()) {
            if (purchase.getProducts().contains(productId)) return null;
        }
        Purchase purchase = new Purchase(UUID.randomUUID().toString(), productId);
        owned.put(purchase.getPurchaseToken(), purchase);
        return purchase;
    }

    static synchronized List<Purchase> owned() {
        return new ArrayList<>(owned.values());
    }

    static synchronized boolean consume(String purchaseToken) {
        return owned.remove(purchaseToken) != null;
    }
}
