package com.fenteza.tw;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts MainActivity under Robolectric, as the device starts the app, and talks to it as the web app does. */
abstract class AppHost {
    ActivityController<MainActivity> controller;
    MainActivity activity;
    Bridge bridge;
    WebView webView;
    private int callbacks;

    @Before
    public void startApp() {
        // The host's part: the device's WebView package, which the Bridge checks for its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        bridge = activity.getBridge();
        webView = bridge.getWebView();
    }

    /** Posts a plugin call (options in JSON) to the "androidBridge" handler, as the web app does; returns its callback id. */
    String post(String pluginId, String methodName, String options) throws Exception {
        String callbackId = "test" + ++callbacks;
        JSObject message = new JSObject();
        message.put("type", "message");
        message.put("callbackId", callbackId);
        message.put("pluginId", pluginId);
        message.put("methodName", methodName);
        message.put("options", new JSObject(options));
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(message.toString());
        return callbackId;
    }

    /** The answer that Capacitor sends back to the page for a call: {success, data} or {success, error}. */
    JSONObject answer(String callbackId) throws Exception {
        String prefix = "window.Capacitor.fromNative(";
        for (int step = 0; step < 200; step++) {
            // Plugin calls run on the bridge's own thread; wait for what it holds, then run the main thread's
            // tasks one at a time, since each answer is evaluated in a task of its own.
            CountDownLatch pluginThreadDone = new CountDownLatch(1);
            bridge.execute(pluginThreadDone::countDown);
            pluginThreadDone.await(5, TimeUnit.SECONDS);
            String script = shadowOf(webView).getLastEvaluatedJavascript();
            if (script != null && script.startsWith(prefix) && script.contains("\"callbackId\":\"" + callbackId + "\"")) {
                return new JSONObject(script.substring(prefix.length(), script.length() - 1));
            }
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        throw new AssertionError("no answer for " + callbackId);
    }
}
