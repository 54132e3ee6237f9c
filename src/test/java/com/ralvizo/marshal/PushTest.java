/*
 * Sends Firebase data pushes through Pushes and checks what the app does with them. While
 * MainActivity is not resumed, an incoming request starts RingtoneService. The service shows
 * foreground notification 1001 with Accept and Decline buttons and a full-screen intent, loops the
 * ringtone and vibrates. It stops 45 s after the latest request. A resumed page gets the request
 * as JavaScript instead of ringing. A cancel push stops the ringing, removes the notification and
 * tells the page.
 */
package com.ralvizo.marshal;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Firebase pushes: ringing for a request, handing it to the open page, and cancelling it. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void incomingRequestRingsUntilTimeout() {
        // Price "120" should be shown as "₹120" with the given type.
        ServiceController<RingtoneService> service = Pushes.ring(app, "r9", "120", "Scheduled Pickup");
        assertEquals(1001, shadowOf(service.get()).getLastForegroundNotificationId());
        Notification notification = shadowOf(Pushes.notifications(app)).getNotification(1001);
        assertEquals("marshal-incoming-call-alerts", notification.getChannelId());
        // The compact and the expanded views must carry the same price, type and buttons.
        for (RemoteViews views : new RemoteViews[] {notification.contentView, notification.bigContentView}) {
            View view = views.apply(app, new FrameLayout(app));
            assertEquals("₹120", ((TextView) view.findViewById(R.id.notif_price)).getText().toString());
            assertEquals("Scheduled Pickup", ((TextView) view.findViewById(R.id.notif_type)).getText().toString());
            // Each button sends a broadcast to NotificationActionReceiver with the request id, and
            // Accept also carries the request type.
            view.findViewById(R.id.btn_notif_decline).performClick();
            assertSent(NotificationActionReceiver.ACTION_DECLINE, "r9");
            view.findViewById(R.id.btn_notif_accept).performClick();
            assertEquals("Scheduled Pickup", assertSent(NotificationActionReceiver.ACTION_ACCEPT, "r9").getStringExtra("requestType"));
        }
        // The full-screen intent opens MainActivity with incoming_request set, which makes it show
        // over the lock screen.
        Intent fullScreen = shadowOf(notification.fullScreenIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), fullScreen.getComponent().getClassName());
        assertTrue(fullScreen.getBooleanExtra("incoming_request", false));
        // Reads the service's private mediaPlayer field to check that the ringtone loops.
        MediaPlayer player = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertTrue(player.isPlaying() && player.isLooping());
        ShadowVibrator vibrator = shadowOf(app.getSystemService(Vibrator.class));
        assertTrue(vibrator.isVibrating());
        // Waits 0 ms, buzzes 500, pauses 500, buzzes 500. Repeat index 0 loops the pattern from
        // its start.
        assertArrayEquals(new long[] {0, 500, 500, 500}, vibrator.getPattern());
        assertEquals(0, vibrator.getRepeat());

        // A second request 30 s in rings its own full 45 s.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        Pushes.push("incoming_request", "r10", "90", null);
        // Delivers the second push's start intent to the running service as start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // At 60 s after r9 but 30 s after r10 it still rings, so the second request restarted the
        // 45 s timeout.
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        assertNotNull(shadowOf(Pushes.notifications(app)).getNotification(1001));
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        // At 45 s after r10 the service stops itself and notification 1001 goes.
        ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        assertNull(shadowOf(Pushes.notifications(app)).getNotification(1001));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void pushWithoutPriceOrTypeShowsDefaults() {
        // No price or type in the push gives "₹0" and "Instant Pickup".
        Pushes.ring(app, "r1", null, null);
        View view = shadowOf(Pushes.notifications(app)).getNotification(1001).contentView.apply(app, new FrameLayout(app));
        assertEquals("₹0", ((TextView) view.findViewById(R.id.notif_price)).getText().toString());
        assertEquals("Instant Pickup", ((TextView) view.findViewById(R.id.notif_type)).getText().toString());
    }

    @Test
    public void pushReachesResumedPageInsteadOfRinging() {
        ActivityController<MainActivity> main = Page.start(new Intent(app, MainActivity.class));
        Pushes.push("incoming_request", "r5", "80", null);
        // The call is guarded by a typeof check so a page without the handler does not throw, and
        // no service is started.
        assertEquals("if (typeof window.triggerIncomingPickupFromPush === 'function') { window.triggerIncomingPickupFromPush(\"r5\"); }", Page.js(main.get()));
        assertNull(shadowOf(app).getNextStartedService());
        // Once paused, the page no longer takes the push and the service rings instead.
        main.pause();
        Pushes.push("incoming_request", "r6", "80", null);
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void cancelledRequestStopsRingingAndTellsPage() {
        Pushes.ring(app, "r3", null, null);
        ActivityController<MainActivity> main = Page.start(new Intent(app, MainActivity.class));
        // The cancel's request id matches the ringing one, r3.
        Pushes.push("request_cancelled", "r3", null, null);
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(Pushes.notifications(app)).getNotification(1001));
        assertTrue(Page.js(main.get()).contains("window.triggerCancelPickupFromPush(\"r3\")"));
    }

    /**
     * Checks that the latest broadcast went to NotificationActionReceiver with the given action
     * and id, and returns it for further checks.
     */
    private Intent assertSent(String action, String requestId) {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        assertEquals(NotificationActionReceiver.class.getName(), last.getComponent().getClassName());
        assertEquals(action, last.getAction());
        assertEquals(requestId, last.getStringExtra("requestId"));
        return last;
    }
}
