/*
 * A foreground service that alerts the user to an incoming request. It shows a call-style
 * notification with accept and decline buttons, loops the default ringtone, vibrates in a
 * repeating pattern, and stops itself after 45 seconds. onStartCommand reads the intent extras,
 * builds the notification and promotes the service to the foreground first, then starts sound,
 * vibration and the timeout in that order. The player, vibrator, handler and timeout runnable are
 * shared fields that a later start replaces and that onDestroy releases.
 */
package com.ralvizo.marshal;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

public class RingtoneService extends Service {
    private static final String TAG = "RingtoneService";
    /**
     * Shared ID for the foreground notification, which the timeout also cancels.
     */
    static final int NOTIFICATION_ID = 1001;
    private static final int TIMEOUT_MS = 45000; // 45 seconds auto-dismiss

    private MediaPlayer mediaPlayer;
    private Vibrator vibrator;
    private Handler handler;
    private Runnable timeoutRunnable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "RingtoneService onStartCommand() entered");
        // A null intent returns at once, before startForeground, and rings nothing.
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String requestId = intent.getStringExtra("requestId");
        String price = intent.getStringExtra("price");
        String type = intent.getStringExtra("requestType");

        // Build the high priority incoming call notification
        Notification notification = buildIncomingCallNotification(requestId, price, type);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Log.d(TAG, "Starting foreground service (Android Q+)");
            // From Q on, the three-argument overload declares the foreground type as media
            // playback, matching the looping ringtone this service plays.
            startForeground(NOTIFICATION_ID, notification, android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            Log.d(TAG, "Starting foreground service (Android < Q)");
            startForeground(NOTIFICATION_ID, notification);
        }
        Log.d(TAG, "startForeground() completed successfully");

        startRingtone();
        startVibration();
        scheduleTimeout();

        return START_NOT_STICKY;
    }

    private Notification buildIncomingCallNotification(String requestId, String price, String requestType) {
        // The channel is created on every start. Creating an existing channel ID again does not
        // reset the importance or sound the user may have changed.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "marshal-incoming-call-alerts";
            String channelName = "Incoming Call Alerts";
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription("Incoming call alerts");
            channel.setSound(null, null); // Disable sound on the notification channel because we start it directly inside our Service player
            channel.enableVibration(false); // Disable vibration on channel because we start it directly inside our Service vibrator
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(channel);
            }
        }

        // --- Action Intents ---
        // 1. Decline Action
        Intent declineIntent = new Intent(this, NotificationActionReceiver.class);
        declineIntent.setAction(NotificationActionReceiver.ACTION_DECLINE);
        declineIntent.putExtra("requestId", requestId);
        // Request codes 1, 2 and 0 keep the decline, accept and content PendingIntents distinct.
        // FLAG_UPDATE_CURRENT makes a repeat start overwrite the extras, so the buttons carry the
        // newest requestId.
        PendingIntent declinePending = PendingIntent.getBroadcast(this, 1, declineIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 2. Accept Action
        Intent acceptIntent = new Intent(this, NotificationActionReceiver.class);
        acceptIntent.setAction(NotificationActionReceiver.ACTION_ACCEPT);
        // The receiver gets the request ID and type only through these extras. Decline carries no
        // type.
        acceptIntent.putExtra("requestId", requestId);
        acceptIntent.putExtra("requestType", requestType);
        PendingIntent acceptPending = PendingIntent.getBroadcast(this, 2, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // 3. Open Request Action (Tapping notification content / banner body)
        String deepLink = "redrivo://request?id=" + requestId;
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // setClass makes the VIEW intent explicit, so it reaches MainActivity with the deep-link
        // data. NEW_TASK is needed to start an activity from a service. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance on top of the stack.
        viewIntent.setClass(this, MainActivity.class);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        viewIntent.putExtra("incoming_request", true);

        PendingIntent contentPending = PendingIntent.getActivity(this, 0, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Setup custom view layouts
        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.notification_incoming_request_collapsed);
        // Null extras fall back to defaults. A missing price shows as "₹0" and a missing type as
        // "Instant Pickup". The same values go into both layouts.
        smallView.setTextViewText(R.id.notif_price, "₹" + (price != null ? price : "0"));
        smallView.setTextViewText(R.id.notif_type, requestType != null ? requestType : "Instant Pickup");
        smallView.setOnClickPendingIntent(R.id.btn_notif_decline, declinePending);
        smallView.setOnClickPendingIntent(R.id.btn_notif_accept, acceptPending);

        RemoteViews bigView = new RemoteViews(getPackageName(), R.layout.notification_incoming_request);
        bigView.setTextViewText(R.id.notif_price, "₹" + (price != null ? price : "0"));
        bigView.setTextViewText(R.id.notif_type, requestType != null ? requestType : "Instant Pickup");
        bigView.setOnClickPendingIntent(R.id.btn_notif_decline, declinePending);
        bigView.setOnClickPendingIntent(R.id.btn_notif_accept, acceptPending);

        // This channel ID must equal the one created above, or on O and later the notification is
        // posted to a channel that does not exist.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "marshal-incoming-call-alerts")
                .setSmallIcon(android.R.drawable.ic_menu_call)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setCustomContentView(smallView)
                .setCustomBigContentView(bigView)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(contentPending)
                .setFullScreenIntent(contentPending, true); // Show heads-up on screen

        return builder.build();
    }

    private void startRingtone() {
        try {
            // A repeat start command reaches this point with a player still looping. Releasing it
            // first stops two ringtones from playing at once. isPlaying and stop can throw in some
            // player states, so that failure is swallowed and release still runs.
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                } catch (Exception ignored) {}
                mediaPlayer.release();
                mediaPlayer = null;
            }

            // Any exception while loading or preparing the ringtone is caught at the bottom of
            // this method and only logged. Vibration and the timeout still start afterwards.
            Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            Log.d(TAG, "Loading default ringtone URI: " + (ringtoneUri != null ? ringtoneUri.toString() : "null"));

            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDataSource(this, ringtoneUri);
            
            // Ringtone audio attributes
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            mediaPlayer.setAudioAttributes(attributes);

            // Looping keeps the ringtone going until onDestroy stops it, either from the timeout
            // or from an outside stop.
            mediaPlayer.setLooping(true);
            
            // Log playback errors
            mediaPlayer.setOnErrorListener((mp, what, extra) -> {
                Log.e(TAG, "MediaPlayer error occurred: what=" + what + ", extra=" + extra);
                // Returning false marks the error as unhandled, so MediaPlayer then calls its
                // completion listener. None is set here.
                return false;
            });

            Log.d(TAG, "Preparing MediaPlayer...");
            // prepare is synchronous and runs on the main thread that called onStartCommand.
            mediaPlayer.prepare();
            Log.d(TAG, "MediaPlayer prepared. Starting playback...");
            mediaPlayer.start();
            Log.d(TAG, "mediaPlayer.start() succeeded");
        } catch (Exception e) {
            Log.e(TAG, "Error playing ringtone", e);
        }
    }

    private void startVibration() {
        try {
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                // The pattern is a 0 ms delay, 500 ms on, 500 ms off and 500 ms on, giving a 1500
                // ms cycle. Repeat index 0 restarts it from the first entry until cancel is
                // called.
                long[] pattern = {0, 500, 500, 500};
                Log.d(TAG, "Starting vibrator waveform pattern");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    // Before O the deprecated array overload takes the same pattern and repeat
                    // index.
                    vibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error vibrating", e);
        }
    }

    private void scheduleTimeout() {
        Log.d(TAG, "Scheduling RingtoneService auto-timeout timer for 45s");
        // A repeat start command replaces the earlier timeout, so each alert rings its full 45 s.
        if (handler != null && timeoutRunnable != null) {
            handler.removeCallbacks(timeoutRunnable);
        }
        // The handler is bound to the main looper, so the timeout runs on the main thread
        // whichever thread schedules it.
        handler = new Handler(Looper.getMainLooper());
        // Runs on the main thread 45000 ms after the latest start. stopSelf leads to onDestroy,
        // which stops sound and vibration.
        timeoutRunnable = () -> {
            Log.d(TAG, "Auto-timeout runnable executed. Cancelling notification.");
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Cancelling the notification first removes the banner even before the system
                // tears down the foreground state.
                nm.cancel(NOTIFICATION_ID);
            }
            stopSelf();
        };
        handler.postDelayed(timeoutRunnable, TIMEOUT_MS);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "RingtoneService onDestroy() entered");
        // Release happens here, not in the timeout, so every way of stopping the service silences
        // the player.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (vibrator != null) {
            // cancel ends the repeating waveform. Without it the index-0 repeat would keep the
            // device vibrating.
            vibrator.cancel();
            vibrator = null;
        }
        if (handler != null && timeoutRunnable != null) {
            // Removing the pending timeout keeps it from firing stopSelf and cancel after the
            // service is already gone, for example when it was stopped early by an action.
            handler.removeCallbacks(timeoutRunnable);
        }
        super.onDestroy();
        Log.d(TAG, "RingtoneService onDestroy() completed");
    }
}
