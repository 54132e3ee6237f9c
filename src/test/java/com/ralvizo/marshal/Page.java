package com.ralvizo.marshal;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.util.function.BooleanSupplier;

/** Test helper: starts MainActivity and talks to it as the page in its WebView does. */
final class Page {
    private Page() {
    }

    /** Starts MainActivity on a device whose WebView package is set, as Capacitor reads it. */
    static ActivityController<MainActivity> start(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        MyFirebaseMessagingService.setForegroundPushListener(null);
        MainActivity.pendingAcceptedRequestId = null;
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    /** Sends a plugin call through the bridge's JavaScript interface and returns the result handed back to the page. */
    static String call(MainActivity activity, String method, String options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", method).put("pluginId", "BatteryOptimization")
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        settle();
        return js(activity);
    }

    /** The last JavaScript the app evaluated in the page. */
    static String js(MainActivity activity) {
        settle();
        return shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
    }

    /** Runs what the plugin thread and then the main thread have queued. */
    static void settle() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) shadowOf(looper).idle();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work on another thread, running the main looper meanwhile. */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            settle();
        }
    }
}
