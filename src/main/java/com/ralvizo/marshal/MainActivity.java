/*
 * Hosts the Capacitor web view and relays native events into it by evaluating JavaScript that
 * calls a window function only if that function exists. Three kinds of input feed it: sync
 * broadcasts sent by NotificationActionReceiver after a notification button is tapped, pushes
 * passed in by MyFirebaseMessagingService, and launch intents carrying an accepted request id or
 * an incoming-request flag. The push listener is set in onResume and cleared in onPause, so pushes
 * arrive only while the activity is resumed. The broadcast receiver is registered in onCreate and
 * unregistered in onDestroy.
 */
package com.ralvizo.marshal;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;

import org.json.JSONObject;

public class MainActivity extends BridgeActivity implements MyFirebaseMessagingService.ForegroundPushListener {
    /**
     * Written by handleAcceptedRequestIntent and read-and-cleared by the plugin's
     * getPendingNotificationAction. This gives the web layer a second route to the id besides the
     * eval call, which does nothing if the handler is not defined yet.
     */
    public static String pendingAcceptedRequestId = null;
    private final BroadcastReceiver notificationSyncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions other than "accept" and "decline" reach the UI thread but evaluate nothing.
            String action = intent.getStringExtra("action");
            String requestId = intent.getStringExtra("requestId");
            runOnUiThread(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    // JSONObject.quote turns the id into a quoted, escaped JavaScript string
                    // literal. For example, ab"c becomes "ab\"c" and cannot end the literal early,
                    // and null becomes "".
                    String safeRequestId = JSONObject.quote(requestId == null ? "" : requestId);
                    if ("decline".equals(action)) {
                        // The decline handler is called without the request id, unlike the accept
                        // handler.
                        getBridge().eval("if (typeof window.declineIncomingPickup === 'function') { window.declineIncomingPickup(); }", null);
                    } else if ("accept".equals(action)) {
                        getBridge().eval("if (typeof window.handleAcceptedFromNotification === 'function') { window.handleAcceptedFromNotification(" + safeRequestId + "); }", null);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate creates the bridge, or
        // BatteryOptimization is not available to the web layer.
        registerPlugin(BatteryOptimizationPlugin.class);
        super.onCreate(savedInstanceState);

        // On a cold start the web view may not have loaded its script yet, so the eval in
        // handleAcceptedRequestIntent can find no handler. The pending static id then remains the
        // way the id reaches the web layer.
        handleIncomingRequestFlags(getIntent());
        handleAcceptedRequestIntent(getIntent());

        // RECEIVER_NOT_EXPORTED limits the receiver to broadcasts sent from this app, which is
        // where the sync broadcasts come from.
        ContextCompat.registerReceiver(
            this,
            notificationSyncReceiver,
            new IntentFilter("com.redrivo.marshal.ACTION_SYNC_NOTIFICATION"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        );

    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(notificationSyncReceiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        MyFirebaseMessagingService.setForegroundPushListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // With the slot cleared, MyFirebaseMessagingService starts the ringtone service for new
        // requests while the activity is not in front.
        MyFirebaseMessagingService.setForegroundPushListener(null);
    }

    @Override
    public void onForegroundPushReceived(String requestId) {
        // Called on the messaging service's worker thread, so the eval is posted to the UI thread,
        // where WebView calls must run.
        String safeRequestId = JSONObject.quote(requestId == null ? "" : requestId);
        runOnUiThread(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().eval("if (typeof window.triggerIncomingPickupFromPush === 'function') { window.triggerIncomingPickupFromPush(" + safeRequestId + "); }", null);
            }
        });
    }

    @Override
    public void onForegroundPushCancelled(String requestId) {
        String safeRequestId = JSONObject.quote(requestId == null ? "" : requestId);
        runOnUiThread(() -> {
            if (getBridge() != null && getBridge().getWebView() != null) {
                getBridge().eval("if (typeof window.triggerCancelPickupFromPush === 'function') { window.triggerCancelPickupFromPush(" + safeRequestId + "); }", null);
            }
        });
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls return this intent rather than the original launch
        // intent.
        setIntent(intent);
        handleIncomingRequestFlags(intent);
        handleAcceptedRequestIntent(intent);
    }

    /**
     * If the intent carries an 'accepted_request_id' extra, stores it as pending and
     * passes it to the web layer's accepted-request handler.
     */
    private void handleAcceptedRequestIntent(Intent intent) {
        // hasExtra checks only the key, so an extra set to null still clears the pending id to
        // null and passes "" to the handler.
        if (intent != null && intent.hasExtra("accepted_request_id")) {
            String requestId = intent.getStringExtra("accepted_request_id");
            pendingAcceptedRequestId = requestId;
            
            String safeRequestId = JSONObject.quote(requestId == null ? "" : requestId);
            runOnUiThread(() -> {
                if (getBridge() != null && getBridge().getWebView() != null) {
                    getBridge().eval(
                        "if (typeof window.handleAcceptedFromNotification === 'function') { window.handleAcceptedFromNotification(" + safeRequestId + "); }",
                        null
                    );
                }
            });
        }
    }

    /**
     * For incoming requests, turns the screen on and shows the activity over the lock screen.
     */
    private void handleIncomingRequestFlags(Intent intent) {
        if (intent != null && intent.getBooleanExtra("incoming_request", false)) {
            // From API 27 the activity methods are used. Older versions use window flags, which
            // also keep the screen on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                setShowWhenLocked(true);
                setTurnScreenOn(true);
                KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                if (keyguardManager != null) {
                    // A null callback means the outcome of the dismiss request is not observed.
                    keyguardManager.requestDismissKeyguard(this, null);
                }
            } else {
                getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                );
            }
        }
    }

}
