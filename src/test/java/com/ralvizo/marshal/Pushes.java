package com.ralvizo.marshal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.google.firebase.messaging.RemoteMessage;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Test helper: delivers Firebase pushes to the app and presses the notification's buttons. */
final class Pushes {
    private Pushes() {
    }

    /** Hands MyFirebaseMessagingService a data push as Firebase does. */
    static void push(String type, String requestId, String price, String requestType) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("marshal@fcm.googleapis.com").addData("type", type).addData("requestId", requestId);
        if (price != null) message.addData("price", price);
        if (requestType != null) message.addData("requestType", requestType);
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(message.build());
    }

    /** Pushes an incoming request and runs the RingtoneService that the push started, on a device with a default ringtone. */
    static ServiceController<RingtoneService> ring(Application app, String requestId, String price, String requestType) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI), new ShadowMediaPlayer.MediaInfo(30000, 0));
        push("incoming_request", requestId, price, requestType);
        Intent started = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(RingtoneService.class, started).create().startCommand(0, 1);
    }

    /** The Decline button's broadcast. */
    static void decline(Application app, String requestId) {
        app.sendBroadcast(new Intent(app, NotificationActionReceiver.class).setAction(NotificationActionReceiver.ACTION_DECLINE).putExtra("requestId", requestId));
        shadowOf(app.getMainLooper()).idle();
    }

    static NotificationManager notifications(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
