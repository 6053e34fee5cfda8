/*
 * Bridges Google Play Billing to JavaScript through four plugin methods: listing in-app product
 * prices, buying one product, listing owned purchases and consuming a purchase token. Each plugin
 * method, after any argument checks, runs its work through withConnection. That method runs the
 * work at once when the billing client is ready, or queues it behind a single connection attempt
 * that either runs or rejects every queued call. Product lookups go through queryDetails and
 * pickOffer, and queryProducts adds a rebuilt full-price label from formatLike when the chosen
 * offer is discounted. A purchase is claimed in pendingPurchaseCall before its flow is launched,
 * and the purchases-updated listener later takes that call out and answers it, so at most one
 * purchase is outstanding. load must run before any method, because it builds the billing client
 * they all use.
 */
package com.fenteza.tw;

import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Google Play Billing bridge, exposed to JS as the GoerIap Capacitor plugin.
 */
@CapacitorPlugin(name = "GoerIap")
public class GoerIapPlugin extends Plugin {

    private static final String TAG = "GoerIap";

    /** Extracts the amount across separator styles, including NBSP and narrow NBSP. */
    private static final Pattern NUMBER = Pattern.compile("\\d(?:[\\d.,'\\s\\u00a0\\u202f]*\\d)?");

    /**
     * Built in load; every plugin method assumes it is non-null.
     */
    private BillingClient billingClient;

    /** The in-flight purchase call, resolved later from the onPurchasesUpdated callback. */
    private final AtomicReference<PluginCall> pendingPurchaseCall = new AtomicReference<>();

    /**
     * Answers the call claimed by purchase(). getAndSet(null) removes it, so neither a later
     * callback nor the launch-failure path in purchase can answer it a second time. Only the first
     * purchase in a successful list is reported, and an OK code with a null or empty list falls
     * through to the rejection.
     */
    private final PurchasesUpdatedListener purchasesUpdatedListener = (result, purchases) -> {
        PluginCall call = pendingPurchaseCall.getAndSet(null);
        if (call == null) return; // no purchase call is waiting for this result
        int code = result.getResponseCode();
        if (code == BillingClient.BillingResponseCode.USER_CANCELED) {
            resolveStatus(call, "cancelled");
        } else if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            resolveStatus(call, "already_owned");
        } else if (code == BillingClient.BillingResponseCode.OK && purchases != null && !purchases.isEmpty()) {
            JSObject data = new JSObject();
            data.put("status", "purchased");
            data.put("transaction", toPayload(purchases.get(0)));
            call.resolve(data);
        } else {
            call.reject("purchase failed: " + code + " " + result.getDebugMessage());
        }
    };

    /**
     * Pairs a queued call with its deferred work, so that a failed connection can reject exactly
     * the call that queued it.
     */
    private static final class Waiter {
        final PluginCall call;
        final Ready ready;

        Waiter(PluginCall call, Ready ready) {
            this.call = call;
            this.ready = ready;
        }
    }

    /**
     * Calls waiting on the single in-progress connection attempt; the list is only read or changed
     * while holding connectionLock.
     */
    private final List<Waiter> connectionWaiters = new ArrayList<>();
    private final Object connectionLock = new Object();

    @Override
    public void load() {
        // Launched purchase flows report back through purchasesUpdatedListener; pending
        // one-time-product purchases are allowed and the service reconnects on its own.
        billingClient = BillingClient.newBuilder(getContext())
            .setListener(purchasesUpdatedListener)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .enableAutoServiceReconnection()
            .build();
    }

    /**
     * Resolves with only a status field, for outcomes such as cancelled or already owned that
     * carry no transaction.
     */
    private static void resolveStatus(PluginCall call, String status) {
        JSObject data = new JSObject();
        data.put("status", status);
        call.resolve(data);
    }

    @Override
    protected void handleOnDestroy() {
        // billingClient is null only if load never ran.
        if (billingClient != null) billingClient.endConnection();
    }

    private interface Ready {
        void run();
    }

    /** Runs action once the play store connection is ready; rejects the call if it cannot connect. */
    private void withConnection(PluginCall call, Ready ready) {
        // Fast path: a ready client runs the work on the caller's thread without queueing.
        if (billingClient.isReady()) {
            ready.run();
            return;
        }
        // The first waiter added to an empty list starts the connection, and later ones only join
        // it. Example: three calls arriving while disconnected see sizes 1, 2 and 3, so only the
        // first reaches startConnection.
        synchronized (connectionLock) {
            connectionWaiters.add(new Waiter(call, ready));
            if (connectionWaiters.size() > 1) return; // a connection attempt is already running
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // The queue is drained once, so each waiter is either run or rejected exactly once
                // for this attempt.
                List<Waiter> waiters = takeWaiters();
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    for (Waiter w : waiters) w.ready.run();
                } else {
                    String error = "billing unavailable: " + result.getResponseCode() + " " + result.getDebugMessage();
                    for (Waiter w : waiters) w.call.reject(error);
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                Log.w(TAG, "billing service disconnected");
                // Rejects whatever calls are queued at this moment; work that already ran is not
                // affected.
                List<Waiter> waiters = takeWaiters();
                for (Waiter w : waiters) w.call.reject("billing service disconnected");
            }
        });
    }

    private List<Waiter> takeWaiters() {
        synchronized (connectionLock) {
            // Copies and clears under the lock, so the callbacks run or reject the waiters outside
            // it and the next attempt starts from an empty list.
            ArrayList<Waiter> waiters = new ArrayList<>(connectionWaiters);
            connectionWaiters.clear();
            return waiters;
        }
    }

    private static List<String> stringList(JSArray array) throws JSONException {
        // A missing productIds argument becomes an empty list, which queryProducts answers with an
        // empty products array.
        if (array == null) return Collections.emptyList();
        return array.toList();
    }

    /** Queries in-app product details for the given ids; rejects the call on a billing error. */
    private void queryDetails(List<String> productIds, PluginCall call, DetailsReady ready) {
        // No ids means no billing query: the callback gets an empty list at once.
        if (productIds.isEmpty()) {
            ready.run(Collections.emptyList());
            return;
        }
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String id : productIds) {
            // Every id is requested as an in-app one-time product; subscriptions are not queried.
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(id)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());
        }
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(products).build();
        billingClient.queryProductDetailsAsync(params, (result, detailsResult) -> {
            // On failure the call is rejected and ready never runs, so callers handle only the
            // success path.
            if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                call.reject("queryProductDetails failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                return;
            }
            ready.run(detailsResult.getProductDetailsList());
        });
    }

    private interface DetailsReady {
        void run(List<ProductDetails> products);
    }

    /** Picks the cheapest offer purchasable now, falling back to the product's default offer. */
    private static ProductDetails.OneTimePurchaseOfferDetails pickOffer(ProductDetails details) {
        List<ProductDetails.OneTimePurchaseOfferDetails> offers = details.getOneTimePurchaseOfferDetailsList();
        // Example: purchasable offers at 1,990,000 and 1,490,000 micros pick the second. Two
        // offers at 1,490,000, where only one has a higher full price, pick the discounted one.
        ProductDetails.OneTimePurchaseOfferDetails cheapest = null;
        if (offers != null) {
            long now = System.currentTimeMillis();
            for (ProductDetails.OneTimePurchaseOfferDetails offer : offers) {
                if (!isPurchasableNow(offer, now)) continue;
                // Equal prices prefer an offer with a discount over one without.
                if (cheapest == null
                        || offer.getPriceAmountMicros() < cheapest.getPriceAmountMicros()
                        || (offer.getPriceAmountMicros() == cheapest.getPriceAmountMicros()
                            && isDiscounted(offer) && !isDiscounted(cheapest))) {
                    cheapest = offer;
                }
            }
        }
        if (cheapest != null) return cheapest;
        // Reached when no listed offer is purchasable now. The result may be null: queryProducts
        // then skips the product, and purchase launches without an offer token.
        return details.getOneTimePurchaseOfferDetails();
    }

    /** Conditions verifiable from the local product-details data. */
    private static boolean isPurchasableNow(ProductDetails.OneTimePurchaseOfferDetails offer, long now) {
        // Preorder and rental offers are never chosen, and neither is a limited offer that has no
        // quantity left.
        if (offer.getPreorderDetails() != null || offer.getRentalDetails() != null) return false;
        ProductDetails.OneTimePurchaseOfferDetails.LimitedQuantityInfo limit = offer.getLimitedQuantityInfo();
        if (limit != null && limit.getRemainingQuantity() <= 0) return false;
        ProductDetails.OneTimePurchaseOfferDetails.ValidTimeWindow window = offer.getValidTimeWindow();
        if (window != null) {
            Long startsAt = window.getStartTimeMillis();
            Long endsAt = window.getEndTimeMillis();
            // The window includes its start and excludes its end: with start 1000 and end 2000,
            // now 1000 passes and now 2000 fails. A missing bound leaves that side open.
            if (startsAt != null && now < startsAt) return false;
            if (endsAt != null && now >= endsAt) return false;
        }
        return true;
    }

    private static boolean isDiscounted(ProductDetails.OneTimePurchaseOfferDetails offer) {
        Long full = offer.getFullPriceMicros();
        // A missing full price, or one no higher than the current price, counts as not discounted.
        return full != null && full > offer.getPriceAmountMicros();
    }

    /** Percent off the full price: Play's own figure when present, else computed from the two micros figures. */
    private static Integer discountPercentOf(ProductDetails.OneTimePurchaseOfferDetails offer) {
        ProductDetails.OneTimePurchaseOfferDetails.DiscountDisplayInfo info = offer.getDiscountDisplayInfo();
        // Play's percentage is used as given, even if it differs from the computed one.
        if (info != null && info.getPercentageDiscount() != null) return info.getPercentageDiscount();
        Long full = offer.getFullPriceMicros();
        if (full == null || full <= 0) return null;
        // Example: a price of 1,490,000 against a full price of 1,990,000 micros gives (1 -
        // 0.7487) * 100 = 25.13, rounded to 25. A missing or non-positive full price returns null
        // earlier, which also avoids dividing by zero.
        return (int) Math.round((1.0 - (double) offer.getPriceAmountMicros() / full) * 100);
    }

    /**
     * The full price rendered like the Play formatted price when its amount can be reproduced,
     * otherwise as a plain currency format.
     */
    private static String formatLike(ProductDetails.OneTimePurchaseOfferDetails offer, long fullMicros) {
        String formatted = offer.getFormattedPrice();
        // Micros scaled by six decimal places, so 1,490,000 becomes 1.490000.
        BigDecimal price = BigDecimal.valueOf(offer.getPriceAmountMicros(), 6);
        BigDecimal fullPrice = BigDecimal.valueOf(fullMicros, 6);
        Currency currency = null;
        try {
            currency = Currency.getInstance(offer.getPriceCurrencyCode());
        } catch (IllegalArgumentException | NullPointerException e) {
            Log.w(TAG, "unknown currency " + offer.getPriceCurrencyCode());
        }
        final String source = formatted == null ? "" : formatted;
        Matcher amount = NUMBER.matcher(source);
        // The label's first numeric run is replaced only if formatting the current price
        // reproduces that run character for character.
        if (amount.find()) {
            String written = amount.group();
            // getDefaultFractionDigits returns -1 for currencies without a fixed number of digits,
            // hence the max with 0.
            int exact = currency == null ? 2 : Math.max(0, currency.getDefaultFractionDigits());
            Locale[] locales = new Locale[] { Locale.getDefault(), Locale.US };
            for (Locale locale : locales) {
                // Tries the currency's own digits, then whole numbers, then two decimals, in the
                // default locale before the US one. Example: label "$1.49" with price 1.49 in the
                // US locale at 2 digits gives "1.49", so a full price of 1.99 yields "$1.99",
                // keeping the label's symbol and spacing.
                for (int digits : new int[] { exact, 0, 2 }) {
                    NumberFormat plain = NumberFormat.getNumberInstance(locale);
                    plain.setGroupingUsed(true);
                    plain.setMinimumFractionDigits(digits);
                    plain.setMaximumFractionDigits(digits);
                    plain.setRoundingMode(RoundingMode.HALF_UP);
                    if (plain.format(price).equals(written)) {
                        return source.substring(0, amount.start()) + plain.format(fullPrice)
                            + source.substring(amount.end());
                    }
                }
            }
        }
        // Reached when the label has no digits or no tried format matches; the result is formatted
        // in the default locale.
        NumberFormat fallback = NumberFormat.getCurrencyInstance();
        if (currency != null) fallback.setCurrency(currency);
        return fallback.format(fullPrice);
    }

    @PluginMethod
    public void queryProducts(PluginCall call) {
        List<String> productIds;
        try {
            productIds = stringList(call.getArray("productIds"));
        } catch (JSONException e) {
            call.reject("productIds must be a string array");
            return;
        }
        // The product list is built only after the connection is ready and the details query
        // succeeds; either failure rejects the call instead.
        withConnection(call, () -> queryDetails(productIds, call, details -> {
            JSArray products = new JSArray();
            for (ProductDetails detail : details) {
                ProductDetails.OneTimePurchaseOfferDetails offer = pickOffer(detail);
                // A product with no usable offer is left out of the result.
                if (offer == null) continue;
                JSObject product = new JSObject();
                product.put("productId", detail.getProductId());
                product.put("priceLabel", offer.getFormattedPrice());
                Long full = offer.getFullPriceMicros();
                // isDiscounted guarantees that full is non-null here, so passing it to formatLike
                // cannot unbox a null.
                if (isDiscounted(offer)) {
                    Integer percent = discountPercentOf(offer);
                    // The full price is always given; the percent only when it is at least 1.
                    product.put("originalPriceLabel", formatLike(offer, full));
                    // Example: 1,990,000 against 1,995,000 micros rounds to 0 percent, so only
                    // originalPriceLabel is sent.
                    if (percent != null && percent >= 1) product.put("discountPercent", percent);
                }
                products.put(product);
            }
            JSObject data = new JSObject();
            data.put("products", products);
            call.resolve(data);
        }));
    }

    @PluginMethod
    public void purchase(PluginCall call) {
        final String productId = call.getString("productId");
        final String accountToken = call.getString("accountToken");
        if (productId == null || accountToken == null || accountToken.isEmpty()) {
            call.reject("productId and accountToken are required");
            return;
        }
        // only one purchase flow may own the result callback at a time
        if (pendingPurchaseCall.get() != null) {
            // This early check rejects before any query is made. The compareAndSet below is what
            // claims the slot, since another purchase can start while this one is fetching
            // details.
            call.reject("another purchase is in progress");
            return;
        }
        withConnection(call, () -> queryDetails(Collections.singletonList(productId), call, details -> {
            // No details came back for the requested id.
            if (details.isEmpty()) {
                call.reject("product not found: " + productId);
                return;
            }
            ProductDetails detail = details.get(0);
            BillingFlowParams.ProductDetailsParams.Builder paramsBuilder =
                BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail);
            ProductDetails.OneTimePurchaseOfferDetails offer = pickOffer(detail);
            // The offer token is set only when pickOffer found an offer that carries one.
            if (offer != null && offer.getOfferToken() != null) {
                paramsBuilder.setOfferToken(offer.getOfferToken());
            }
            BillingFlowParams flow = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(paramsBuilder.build()))
                .setObfuscatedAccountId(accountToken)
                .build();
            // never launch a second flow while another purchase owns the result
            if (!pendingPurchaseCall.compareAndSet(null, call)) {
                call.reject("another purchase is in progress");
                return;
            }
            // The flow is launched on the UI thread with the current activity. Because the call is
            // already claimed, a result that reaches the listener first is answered there.
            getActivity().runOnUiThread(() -> {
                BillingResult result = billingClient.launchBillingFlow(getActivity(), flow);
                int code = result.getResponseCode();
                if (code == BillingClient.BillingResponseCode.OK) return; // the result arrives via the listener
                // remove by identity: if the listener already consumed the pending call, that
                // callback owns its resolution and this call must not be answered twice.
                if (!pendingPurchaseCall.compareAndSet(call, null)) return;
                // An already-owned result at launch resolves the same way the listener does, so JS
                // sees the same status either way.
                if (code == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    resolveStatus(call, "already_owned");
                } else {
                    call.reject("launchBillingFlow failed: " + code + " " + result.getDebugMessage());
                }
            });
        }));
    }

    @PluginMethod
    public void listUnfinished(PluginCall call) {
        withConnection(call, () -> {
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
            // Every returned in-app purchase is reported, without filtering by purchase state or
            // acknowledgement.
            billingClient.queryPurchasesAsync(params, (result, purchases) -> {
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    call.reject("queryPurchases failed: " + result.getResponseCode() + " " + result.getDebugMessage());
                    return;
                }
                JSArray transactions = new JSArray();
                for (Purchase purchase : purchases) transactions.put(toPayload(purchase));
                JSObject data = new JSObject();
                data.put("transactions", transactions);
                call.resolve(data);
            });
        });
    }

    @PluginMethod
    public void finish(PluginCall call) {
        final String purchaseToken = call.getString("purchaseToken");
        if (purchaseToken == null || purchaseToken.isEmpty()) {
            call.reject("purchaseToken is required");
            return;
        }
        withConnection(call, () -> {
            // Consuming the token removes ownership, so the same one-time product can be bought
            // again.
            ConsumeParams params = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
            billingClient.consumeAsync(params, (result, token) -> {
                int code = result.getResponseCode();
                // ITEM_NOT_OWNED also counts as finished
                if (code == BillingClient.BillingResponseCode.OK
                    || code == BillingClient.BillingResponseCode.ITEM_NOT_OWNED) {
                    // Resolves with no data for either accepted code.
                    call.resolve();
                } else {
                    call.reject("consume failed: " + code + " " + result.getDebugMessage());
                }
            });
        });
    }

    private static JSObject toPayload(Purchase purchase) {
        JSObject payload = new JSObject();
        payload.put("purchaseToken", purchase.getPurchaseToken());
        List<String> productIds = purchase.getProducts();
        // A purchase with no product ids yields an empty productId instead of an error.
        payload.put("productId", productIds.isEmpty() ? "" : productIds.get(0));
        return payload;
    }
}
