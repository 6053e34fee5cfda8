/*
 * Checks what a started MainActivity sets up: both plugins on the bridge, the goer_default
 * notification channel at high importance, and a billing connection that the first GoerIap call
 * opens and activity destruction closes.
 */
package com.fenteza.tw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationChannel;
import android.app.NotificationManager;

import com.android.billingclient.api.BillingClient;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHost {

    /** The start job: the bridge with both plugins, the notification channel, and the billing connection's end. */
    @Test
    public void startsTheBridgeWithPluginsAndChannel() throws Exception {
        assertNotNull(bridge);
        assertNotNull(bridge.getPlugin("GoerIap").getInstance());
        assertNotNull(bridge.getPlugin("GoerFile").getInstance());

        NotificationChannel channel = activity.getSystemService(NotificationManager.class).getNotificationChannel("goer_default");
        assertEquals(activity.getString(R.string.notification_channel_name), channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());

        // The first plugin call opens the billing connection; destroying the activity ends it.
        assertTrue(answer(post("GoerIap", "listUnfinished", "{}")).getBoolean("success"));
        // billingClient is private to GoerIapPlugin, so it is read by reflection.
        Field field = GoerIapPlugin.class.getDeclaredField("billingClient");
        field.setAccessible(true);
        BillingClient billingClient = (BillingClient) field.get(bridge.getPlugin("GoerIap").getInstance());
        assertTrue(billingClient.isReady());
        controller.pause().stop().destroy();
        assertFalse(billingClient.isReady());
    }
}
