/*
 * Replaces ServiceWorkerController.getInstance with a controller whose settings are null and which
 * ignores any client it is given.
 */
package com.fenteza.tw;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The host's part: Robolectric has no ServiceWorkerController, which Capacitor's Bridge asks for. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
    @Implementation
    protected static ServiceWorkerController getInstance() {
        // A fresh anonymous instance is returned on each call, so nothing is shared between
        // callers.
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
