package com.android.billingclient.api;

/** Test-only switch of the Play Billing stand-in: the store is paid or unpaid, and owns nothing. */
public final class StoreSwitch {
    private StoreSwitch() {}

    public static void reset(boolean paid) {
        synchronized (PlayStore.class) {
            PlayStore.paid = paid;
            PlayStore.owned.clear();
        }
    }
}
