/*
 * Sets up the app's Capacitor activity: it registers the billing and file plugins, creates the
 * default notification channel, and forwards resume and pause to a StalePageGuard. The guard
 * exists only when a bridge was created, so both lifecycle forwards check it for null.
 */
package com.fenteza.tw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    private StalePageGuard stalePageGuard;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate so the bridge built there includes them.
        registerPlugin(GoerIapPlugin.class);
        registerPlugin(GoerFilePlugin.class);
        super.onCreate(savedInstanceState);
        createNotificationChannel();

        if (bridge != null) {
            // Without a bridge no guard is made, and resume and pause forwarding does nothing.
            stalePageGuard = new StalePageGuard(bridge);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (stalePageGuard != null) stalePageGuard.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (stalePageGuard != null) stalePageGuard.onPause();
    }

    // Android 8.0 requires a notification channel before posting; the channel name comes from resources.
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Channel id "goer_default" at high importance; creating a channel again with the same id
        // on later launches does not add a duplicate.
        NotificationChannel channel = new NotificationChannel(
            "goer_default",
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_HIGH
        );
        manager.createNotificationChannel(channel);
    }
}
