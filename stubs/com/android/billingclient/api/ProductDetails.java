/* Stand-in for the Google Play Billing library (see README): only what GoerIapPlugin calls, over PlayStore. */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A catalog entry of PlayStore; its first offer is the default one. */
public final class ProductDetails {
    private final String productId;
    private final List<OneTimePurchaseOfferDetails> offers = new ArrayList<>();

    ProductDetails(JSONObject json) throws JSONException {
        productId = json.getString("productId");
        JSONArray list = json.getJSONArray("offers");
        for (int i = 0; i < list.length(); i++) offers.add(new OneTimePurchaseOfferDetails(list.getJSONObject(i)));
    }

    public String getProductId() {
        return productId;
    }

    public List<OneTimePurchaseOfferDetails> getOneTimePurchaseOfferDetailsList() {
        return offers;
    }

    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return offers.isEmpty() ? null : offers.get(0);
    }

    public static final class OneTimePurchaseOfferDetails {
        private final JSONObject json;

        OneTimePurchaseOfferDetails(JSONObject json) {
            this.json = json;
        }

        public String getFormattedPrice() {
            return json.optString("formattedPrice");
        }

        public long getPriceAmountMicros() {
            return json.optLong("priceAmountMicros");
        }

        public String getPriceCurrencyCode() {
            return json.optString("priceCurrencyCode");
        }

        public Long getFullPriceMicros() {
            return json.has("fullPriceMicros") ? json.optLong("fullPriceMicros") : null;
        }

        public String getOfferToken() {
            return json.optString("offerToken");
        }

        public DiscountDisplayInfo getDiscountDisplayInfo() {
            return json.has("percentageDiscount") ? new DiscountDisplayInfo(json.optInt("percentageDiscount")) : null;
        }

        public ValidTimeWindow getValidTimeWindow() {
            JSONObject window = json.optJSONObject("validTimeWindow");
            return window == null ? null : new ValidTimeWindow(window);
        }

        public LimitedQuantityInfo getLimitedQuantityInfo() {
            return json.has("remainingQuantity") ? new LimitedQuantityInfo(json.optInt("remainingQuantity")) : null;
        }

        /**
         * The preorder and rental markers are plain JSON flags here, and their classes carry none
         * of the release or rental periods that the library's classes expose.
         */
        public PreorderDetails getPreorderDetails() {
            return json.optBoolean("preorder") ? new PreorderDetails() : null;
        }

        public RentalDetails getRentalDetails() {
            return json.optBoolean("rental") ? new RentalDetails() : null;
        }

        public static final class DiscountDisplayInfo {
            private final Integer percentageDiscount;

            DiscountDisplayInfo(Integer percentageDiscount) {
                this.percentageDiscount = percentageDiscount;
            }

            public Integer getPercentageDiscount() {
                return percentageDiscount;
            }
        }

        public static final class ValidTimeWindow {
            private final JSONObject json;

            ValidTimeWindow(JSONObject json) {
                this.json = json;
            }

            public Long getStartTimeMillis() {
                return json.has("startTimeMillis") ? json.optLong("startTimeMillis") : null;
            }

            public Long getEndTimeMillis() {
                return json.has("endTimeMillis") ? json.optLong("endTimeMillis") : null;
            }
        }

        public static final class LimitedQuantityInfo {
            private final int remainingQuantity;

            LimitedQuantityInfo(int remainingQuantity) {
                this.remainingQuantity = remainingQuantity;
            }

            public int getRemainingQuantity() {
                return remainingQuantity;
            }
        }

        /** An offer of a product that is not released yet. */
        public static final class PreorderDetails {}

        /** An offer that rents the product for a time. */
        public static final class RentalDetails {}
    }
}
