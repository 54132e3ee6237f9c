/*
 * Drives NotificationActionReceiver's Accept and Decline broadcasts and checks what the app
 * stores, shows, posts and opens. setUp starts MainActivity and a PickupBackend HTTP server on a
 * loopback port and puts its base URL in the receiver's system property, so accepts are posted
 * there. Decline stores each id once in redrivo_prefs and tells the page. Accept posts to an
 * endpoint chosen by request type, using the saved marshal id and token. It then shows a toast,
 * ends the ringing and opens MainActivity with the id. tearDown closes the server and clears the
 * property.
 */
package com.ralvizo.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The notification's Accept and Decline buttons. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActionTest {
    private Application app;
    private MainActivity activity;
    private PickupBackend backend;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        activity = Page.start(new Intent(app, MainActivity.class)).get();
        backend = new PickupBackend();
        // Points the receiver's API base URL at the local server.
        System.setProperty(NotificationActionReceiver.API_BASE_URL_PROPERTY, backend.baseUrl());
    }

    @After
    public void tearDown() {
        backend.close();
        // Cleared so a later test does not post to the closed port.
        System.clearProperty(NotificationActionReceiver.API_BASE_URL_PROPERTY);
    }

    @Test
    public void declineKeepsEachIdOnceAndTellsPage() {
        Pushes.decline(app, "12");
        Pushes.decline(app, "2");
        // Repeating 12 adds nothing, and 2 is added even though the text 12 contains it, so ids
        // are matched whole: the list ends as "12,2".
        Pushes.decline(app, "12");
        assertEquals("12,2", app.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE).getString("declined_request_ids", null));
        assertTrue(Page.js(activity).contains("window.declineIncomingPickup()"));
    }

    @Test
    public void acceptPostsToEndpointByTypeAndOpensApp() throws Exception {
        // Stores marshal m7 and token t1 for the accept to send.
        Page.call(activity, "saveAuthSession", "{\"marshalId\":\"m7\",\"token\":\"t1\"}");
        accept("r1", null);
        assertEquals("Pickup Accepted Successfully!", ShadowToast.getTextOfLatestToast());
        PickupBackend.Received bid = backend.received.get(0);
        // With no request type the accept goes to the bid endpoint, with the token as a Bearer
        // header and only marshalId in the body.
        assertEquals("/api/service-requests/r1/bid", bid.path);
        assertEquals("Bearer t1", bid.authorization);
        assertEquals("{\"marshalId\":\"m7\"}", bid.body);
        // MainActivity can start after the toast appears, so this polls for it.
        Page.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertTrue(Page.js(activity).contains("window.handleAcceptedFromNotification(\"r1\")"));
        assertEquals("r1", shadowOf(app).getNextStartedActivity().getStringExtra("accepted_request_id"));

        // The type "Scheduled Pickup" switches the endpoint to accept-pickup.
        accept("r2", "Scheduled Pickup");
        assertEquals("/api/service-requests/r2/accept-pickup", backend.received.get(1).path);
        Page.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("r2", shadowOf(app).getNextStartedActivity().getStringExtra("accepted_request_id"));
    }

    @Test
    public void acceptFailuresEachGiveTheirToast() throws Exception {
        // With no marshal id saved the accept sends nothing and fails with a toast that ends
        // "Please open app." and does not show the token.
        Page.call(activity, "saveAuthSession", "{\"token\":\"t1\"}");
        accept("r1", null);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("Please open app."));
        assertFalse(ShadowToast.getTextOfLatestToast().contains("t1"));
        assertTrue(backend.received.isEmpty());

        // This adds m7 while t1 is kept from before. r1 is already held by m8, so the server's
        // putIfAbsent finds another holder and answers 409.
        Page.call(activity, "saveAuthSession", "{\"marshalId\":\"m7\"}");
        backend.assigned.put("r1", "m8");
        accept("r1", null);
        assertEquals("Accept Failed (HTTP 409)", ShadowToast.getTextOfLatestToast());

        // With the server closed the connection fails, which gives the "Accept error" toast rather
        // than an HTTP status.
        backend.close();
        accept("r1", null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Accept error"));
    }

    /** Rings for the request, presses Accept, checks that ringing ended and waits for the toast that ends the accept. */
    private void accept(String requestId, String requestType) throws Exception {
        // Rings first so there is a notification to clear and a RingtoneService to stop.
        Pushes.ring(app, requestId, null, requestType);
        // Reset so the wait below ends on this accept's toast, not one left from an earlier
        // accept.
        ShadowToast.reset();
        app.sendBroadcast(new Intent(app, NotificationActionReceiver.class).setAction(NotificationActionReceiver.ACTION_ACCEPT)
            .putExtra("requestId", requestId).putExtra("requestType", requestType));
        Page.await(() -> ShadowToast.getTextOfLatestToast() != null);
        // 1001 is the ringing notification's id, which must be gone once Accept is handled.
        assertNull(shadowOf(Pushes.notifications(app)).getNotification(1001));
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
