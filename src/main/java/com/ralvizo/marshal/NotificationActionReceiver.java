/*
 * Handles the Accept and Decline buttons of the incoming-request notification. Every intent first
 * cancels the notification and stops RingtoneService. Decline then adds the id to the list in
 * shared preferences and broadcasts a sync to MainActivity. Accept posts to the backend on a new
 * thread, using the marshal id and token stored by saveAuthSession. On a 200 or 201 response it
 * shows a toast, broadcasts the sync, and brings MainActivity forward with the accepted id. Each
 * outcome of the accept path ends in a toast.
 */
package com.ralvizo.marshal;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class NotificationActionReceiver extends BroadcastReceiver {
    /**
     * Compared with the intent action in onReceive. Any other action only clears the notification
     * and stops ringing.
     */
    public static final String ACTION_ACCEPT = "com.redrivo.marshal.ACTION_ACCEPT";
    public static final String ACTION_DECLINE = "com.redrivo.marshal.ACTION_DECLINE";
    /**
     * Used unless the system property below is set.
     */
    private static final String API_BASE_URL = "https://api.pickup-service.example/api";
    /** JVM system property that points the accept request at another backend, such as a stand-in on this machine. */
    public static final String API_BASE_URL_PROPERTY = "marshal.api_base_url";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        // requestType is used only by accept, where it picks the endpoint.
        String requestId = intent.getStringExtra("requestId");
        String requestType = intent.getStringExtra("requestType");

        // Clear the notification banner
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(RingtoneService.NOTIFICATION_ID);
        }

        // Stop ringing
        context.stopService(new Intent(context, RingtoneService.class));

        // Without a requestId, both branches are skipped, so only the clearing and stopping above
        // take effect.
        if (ACTION_DECLINE.equals(action) && requestId != null) {
            Log.d("NotificationAction", "Pickup declined via notification button: " + requestId);
            SharedPreferences prefs = context.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE);
            String declined = prefs.getString("declined_request_ids", "");
            // The list is comma-separated: "" plus r1 gives "r1", then adding r2 gives "r1,r2".
            // The write is skipped when the id is already one of the entries.
            if (!Arrays.asList(declined.split(",")).contains(requestId)) {
                String newDeclined = declined.isEmpty() ? requestId : declined + "," + requestId;
                // apply writes asynchronously. getNativeDeclinedIds reads this same key.
                prefs.edit().putString("declined_request_ids", newDeclined).apply();
            }

            // Sync decline state to main active WebView instance
            Intent syncIntent = new Intent("com.redrivo.marshal.ACTION_SYNC_NOTIFICATION");
            syncIntent.putExtra("action", "decline");
            syncIntent.putExtra("requestId", requestId);
            // Reaches MainActivity only while its receiver is registered. Otherwise the decline
            // exists only in the stored list.
            context.sendBroadcast(syncIntent);

        } else if (ACTION_ACCEPT.equals(action) && requestId != null) {
            Log.d("NotificationAction", "Pickup accepted via notification button: " + requestId);
            // Network I/O is not allowed on the main thread, where onReceive runs, so the request
            // runs on a plain thread that the receiver does not wait for.
            new Thread(() -> {
                executeAcceptHttpRequest(context, requestId, requestType);
            }).start();
        }
    }

    private void executeAcceptHttpRequest(Context context, String requestId, String requestType) {
        try {
            SharedPreferences prefs = context.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE);
            String marshalId = prefs.getString("marshal_id", null);
            String token = prefs.getString("auth_token", null);

            Log.d("NotificationAction", "SharedPreferences lookup: marshal_id='" + marshalId + "', auth_token " + (token != null ? "present" : "null"));

            // An empty id counts as missing: no request is sent and the toast asks the user to
            // open the app. A missing token does not stop the request.
            if (marshalId == null || marshalId.isEmpty()) {
                showMainToast(context, "Accept failed: Marshal session not found (id=" + (marshalId == null ? "null" : "'" + marshalId + "'") + ", token " + (token != null ? "present" : "null") + "). Please open app.");
                return;
            }

            // System.getProperty falls back to API_BASE_URL when the property is unset.
            String apiBaseUrl = System.getProperty(API_BASE_URL_PROPERTY, API_BASE_URL);
            String endpoint;
            // Any requestType containing "Scheduled", such as "Scheduled Pickup", posts to
            // accept-pickup. A null or other type posts to bid.
            if (requestType != null && requestType.contains("Scheduled")) {
                endpoint = apiBaseUrl + "/service-requests/" + requestId + "/accept-pickup";
            } else {
                endpoint = apiBaseUrl + "/service-requests/" + requestId + "/bid";
            }

            URL url = new URL(endpoint);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("ngrok-skip-browser-warning", "true");
            // With a missing or empty token, the request is sent without an Authorization header.
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            conn.setDoOutput(true);
            // Connecting and reading are each limited to 8 seconds. A timeout throws and ends in
            // the error toast.
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);

            // The body is {"marshalId":"<id>"}; the request id travels only in the path.
            String payload = new JSONObject().put("marshalId", marshalId).toString();
            try (OutputStream os = conn.getOutputStream()) {
                byte[] input = payload.getBytes(StandardCharsets.UTF_8);
                os.write(input, 0, input.length);
            }

            // getResponseCode completes the request and waits for the status; the response body is
            // never read.
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            // Only 200 and 201 count as success. For example, a 409 shows "Accept Failed (HTTP
            // 409)".
            if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_CREATED) {
                // Show success toast on UI thread
                showMainToast(context, "Pickup Accepted Successfully!");

                // Sync accept state to main active WebView instance
                Intent syncIntent = new Intent("com.redrivo.marshal.ACTION_SYNC_NOTIFICATION");
                syncIntent.putExtra("action", "accept");
                syncIntent.putExtra("requestId", requestId);
                context.sendBroadcast(syncIntent);

                // Bring MainActivity to the front with the accepted request id
                Intent launchIntent = new Intent(context, MainActivity.class);
                // NEW_TASK is required when starting from a receiver context. SINGLE_TOP with
                // CLEAR_TOP reuses a running MainActivity, so the id arrives through onNewIntent.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                launchIntent.putExtra("accepted_request_id", requestId);
                // The extra makes MainActivity store the id as pending and call the accept handler
                // itself, so the accept is seen even when the broadcast found no receiver.
                context.startActivity(launchIntent);
            } else {
                showMainToast(context, "Accept Failed (HTTP " + responseCode + ")");
            }
        } catch (Exception e) {
            Log.e("NotificationAction", "Error accepting pickup in background thread", e);
            showMainToast(context, "Accept error: " + e.getMessage());
        }
    }

    private void showMainToast(Context context, String message) {
        // The caller may be the worker thread, so the toast is posted to the main looper to be
        // shown there.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(() -> {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        });
    }
}
