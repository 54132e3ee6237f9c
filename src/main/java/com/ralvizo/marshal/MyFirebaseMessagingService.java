/*
 * Receives data pushes and routes them by their "type" field. An incoming request goes straight to
 * the ForegroundPushListener when this app's process is in the foreground and a listener is set;
 * otherwise it starts RingtoneService with the request details. A cancellation always stops that
 * service and cancels its notification, then informs the listener under the same condition. The
 * listener is a single static slot that MainActivity fills and clears, and messages with any other
 * type are ignored.
 */
package com.ralvizo.marshal;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.Map;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public interface ForegroundPushListener {
        void onForegroundPushReceived(String requestId);
        void onForegroundPushCancelled(String requestId);
    }

    /**
     * volatile because the slot is written on the main thread and read on the worker thread that
     * delivers messages.
     */
    private static volatile ForegroundPushListener foregroundPushListener = null;

    /**
     * Holds one listener only: a new one replaces the old, and null clears the slot.
     */
    public static void setForegroundPushListener(ForegroundPushListener listener) {
        foregroundPushListener = listener;
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);
        Map<String, String> data = remoteMessage.getData();
        // Data with a missing or unknown type falls through without any action.
        if (data != null) {
            String type = data.get("type");
            if ("incoming_request".equals(type)) {
                String requestId = data.get("requestId");
                // Read once: MainActivity may clear the listener on the main thread meanwhile.
                ForegroundPushListener listener = foregroundPushListener;
                // The process check alone is not enough, because the listener is set only while
                // MainActivity is resumed.
                if (isAppInForeground(this) && listener != null) {
                    // App in foreground: hand the request straight to the web layer.
                    listener.onForegroundPushReceived(requestId);
                } else {
                    // Otherwise ring through the foreground ringtone service.
                    Intent serviceIntent = new Intent(this, RingtoneService.class);
                    serviceIntent.putExtra("requestId", requestId);
                    // price and requestType are passed through unparsed and may be null.
                    serviceIntent.putExtra("price", data.get("price"));
                    serviceIntent.putExtra("requestType", data.get("requestType"));

                    // From API 26 a service started from the background must go through
                    // startForegroundService, and it must then call startForeground promptly or
                    // the system stops the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        startForegroundService(serviceIntent);
                    } else {
                        startService(serviceIntent);
                    }
                }
            } else if ("request_cancelled".equals(type)) {
                String requestId = data.get("requestId");
                ForegroundPushListener listener = foregroundPushListener;
                // Ringing stops and the notification is cleared whatever the foreground state.
                // The web layer is told only when a listener is set.
                stopService(new Intent(this, RingtoneService.class));
                NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                if (nm != null) {
                    nm.cancel(RingtoneService.NOTIFICATION_ID);
                }
                if (isAppInForeground(this) && listener != null) {
                    listener.onForegroundPushCancelled(requestId);
                }
            }
        }
    }

    /**
     * Returns true only if a running process named after the package has IMPORTANCE_FOREGROUND. A
     * null ActivityManager or a null process list counts as background.
     */
    private boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes == null) return false;
        String packageName = context.getPackageName();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND &&
                process.processName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
