package com.fenteza.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;

import com.android.billingclient.api.StoreSwitch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * GoerIap as the web app calls it, against the Play Billing stand-in and its catalog (stubs/). The app's classes are
 * instrumented so that their clock is Robolectric's, which the offer window rules set.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.fenteza.tw")
public class GoerIapPluginTest extends AppHost {

    @Before
    public void unpaidStore() {
        // Each test starts with an unpaid store that owns nothing, so purchases made by earlier
        // tests cannot turn a later one into already_owned.
        StoreSwitch.reset(false);
    }

    private JSONObject call(String method, String options) throws Exception {
        return answer(post("GoerIap", method, options));
    }

    /**
     * The assertion message is the whole answer, so a failed call shows its error text.
     * optJSONObject gives null when the answer carries no data.
     */
    private JSONObject data(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertEquals(answer.toString(), true, answer.getBoolean("success"));
        return answer.optJSONObject("data");
    }

    /**
     * Asserts failure, then reads error.message; getJSONObject throws if the answer has no error
     * object.
     */
    private String error(String method, String options) throws Exception {
        JSONObject answer = call(method, options);
        assertFalse(answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    /**
     * The options are written JavaScript-style, with single quotes and an unquoted key, which the
     * lenient org.json parser accepts.
     */
    private String products(String productIds) throws Exception {
        return data("queryProducts", "{productIds: " + productIds + "}").getJSONArray("products").toString();
    }

    @Test
    public void queryProductsGivesLabelsAndDiscountsOfKnownProducts() throws Exception {
        // Ids the plugin cannot list (unknown, legacy_pack) are left out, and the order of the
        // rest follows the request. An offer with no discount gives only productId and priceLabel.
        assertEquals("[{\"productId\":\"gems_small\",\"priceLabel\":\"$0.99\"},"
                + "{\"productId\":\"gems_sale\",\"priceLabel\":\"$4.99\",\"originalPriceLabel\":\"$7.99\",\"discountPercent\":37},"
                + "{\"productId\":\"coins_twd\",\"priceLabel\":\"NT$300\",\"originalPriceLabel\":\"NT$400\",\"discountPercent\":25}]",
            products("['gems_small', 'gems_sale', 'coins_twd', 'unknown', 'legacy_pack']"));
        // A call with no productIds at all gives an empty list, not an error.
        assertEquals("[]", data("queryProducts", "{}").getJSONArray("products").toString());
    }

    @Test
    public void queryProductsPicksTheCheapestOfferPurchasableNow() throws Exception {
        // Preorder, rental, sold-out and not-yet-valid offers are skipped; of two at $5.99 the discounted one wins;
        // with no offer purchasable, the default one stays, and a discount under 1% shows no percent.
        assertEquals("[{\"productId\":\"bundle\",\"priceLabel\":\"$5.99\",\"originalPriceLabel\":\"$6.99\",\"discountPercent\":14},"
                + "{\"productId\":\"season_pass\",\"priceLabel\":\"$99.60\",\"originalPriceLabel\":\"$100.00\"}]",
            products("['bundle', 'season_pass']"));
        // The launch-week offer's window starts at 2000000000000, inclusive, and ends a week later, exclusive.
        SystemClock.setCurrentTimeMillis(2000000000000L);
        // At the window's first millisecond, the $4.99 launch-week offer is the cheapest, and it
        // carries no original price.
        assertEquals("[{\"productId\":\"bundle\",\"priceLabel\":\"$4.99\"}]", products("['bundle']"));
        // 2000000000000 plus a week (7 × 86400000 = 604800000) is the window's end, which is
        // excluded, so bundle falls back to the discounted $5.99 offer.
        SystemClock.setCurrentTimeMillis(2000604800000L);
        assertEquals("[{\"productId\":\"bundle\",\"priceLabel\":\"$5.99\",\"originalPriceLabel\":\"$6.99\",\"discountPercent\":14}]",
            products("['bundle']"));
    }

    @Test
    public void purchaseIsCancelledByAnUnpaidStore() throws Exception {
        // Cancellation is a successful answer with a status, not an error.
        assertEquals("{\"status\":\"cancelled\"}", data("purchase", "{productId: 'gems_small', accountToken: 'a1'}").toString());
    }

    @Test
    public void purchaseRejectsBadCallsAndAnswersEachOutcome() throws Exception {
        assertEquals("productId and accountToken are required", error("purchase", "{accountToken: 'a1'}"));
        assertEquals("productId and accountToken are required", error("purchase", "{productId: 'gems_small'}"));
        // A product missing from the catalog is an error, unlike in queryProducts, where it is
        // silently skipped.
        assertEquals("product not found: unknown", error("purchase", "{productId: 'unknown', accountToken: 'a1'}"));

        // Both calls are posted before either answer is awaited, so the second arrives while the
        // first is still open. It is rejected, and the first still ends as cancelled.
        String first = post("GoerIap", "purchase", "{productId: 'gems_small', accountToken: 'a1'}");
        String second = post("GoerIap", "purchase", "{productId: 'gems_sale', accountToken: 'a1'}");
        assertEquals("another purchase is in progress", answer(second).getJSONObject("error").getString("message"));
        assertEquals("cancelled", answer(first).getJSONObject("data").getString("status"));

        StoreSwitch.reset(true);
        JSONObject bought = data("purchase", "{productId: 'gems_small', accountToken: 'a1'}");
        assertEquals("purchased", bought.getString("status"));
        assertEquals("gems_small", bought.getJSONObject("transaction").getString("productId"));
        assertFalse(bought.getJSONObject("transaction").getString("purchaseToken").isEmpty());
        // The first gems_small was never consumed, so the store answers ITEM_ALREADY_OWNED, which
        // the plugin reports as a status rather than an error.
        assertEquals("already_owned", data("purchase", "{productId: 'gems_small', accountToken: 'a1'}").getString("status"));
    }

    @Test
    public void listUnfinishedGivesWhatTheStoreHolds() throws Exception {
        assertEquals("{\"transactions\":[]}", data("listUnfinished", "{}").toString());
        StoreSwitch.reset(true);
        JSONObject transaction = data("purchase", "{productId: 'gems_sale', accountToken: 'a1'}").getJSONObject("transaction");
        // An unfinished transaction is listed in the same JSON shape that purchase returned for
        // it.
        assertEquals("[" + transaction + "]", data("listUnfinished", "{}").getJSONArray("transactions").toString());
    }

    @Test
    public void finishConsumesOwnedTokensAndResolvesUnknownOnes() throws Exception {
        assertEquals("purchaseToken is required", error("finish", "{}"));
        StoreSwitch.reset(true);
        String token = data("purchase", "{productId: 'coins_twd', accountToken: 'a1'}").getJSONObject("transaction")
            .getString("purchaseToken");
        // Finishing consumes the purchase in PlayStore, so it no longer appears as unfinished.
        data("finish", "{purchaseToken: '" + token + "'}");
        assertEquals("{\"transactions\":[]}", data("listUnfinished", "{}").toString());
        data("finish", "{purchaseToken: 'unknown'}");
    }
}
