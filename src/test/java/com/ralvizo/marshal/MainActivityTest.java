/*
 * Checks what MainActivity does with the extras a notification puts on its intent. An
 * accepted_request_id is kept in the static MainActivity.pendingAcceptedRequestId and handed to
 * the page as a JavaScript call with the id quoted. An incoming_request flag makes the activity
 * show over the lock screen, turn the screen on and ask the keyguard to dismiss. RecordingKeyguard
 * shadows KeyguardManager and stores the asking activity in a static field that the test reads.
 */
package com.ralvizo.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.KeyguardManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowKeyguardManager;

/** MainActivity's intents from the notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.RecordingKeyguard.class)
public class MainActivityTest {
    /** Records the activity that asked to dismiss the keyguard. */
    @Implements(KeyguardManager.class)
    public static class RecordingKeyguard extends ShadowKeyguardManager {
        /**
         * Static so the test can read it from outside the shadow instance, which also lets it
         * outlive a test.
         */
        static Activity dismissing;

        @Implementation
        @Override
        protected void requestDismissKeyguard(Activity activity, KeyguardManager.KeyguardDismissCallback callback) {
            // Only records the activity: the keyguard is not dismissed and the callback is never
            // called.
            dismissing = activity;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void acceptedRequestIdIsKeptAndHandedToPage() {
        // Page.start sets pendingAcceptedRequestId to null before launching, so the assertion
        // below sees only this intent's id.
        ActivityController<MainActivity> main = Page.start(new Intent(app, MainActivity.class).putExtra("accepted_request_id", "r1"));
        assertEquals("r1", MainActivity.pendingAcceptedRequestId);
        assertTrue(Page.js(main.get()).contains("window.handleAcceptedFromNotification(\"r1\")"));
        // A second id arrives at the running activity, and it holds a quote: r"2 must reach the
        // page escaped as "r\"2" so the JavaScript string stays intact.
        main.newIntent(new Intent(app, MainActivity.class).putExtra("accepted_request_id", "r\"2"));
        assertEquals("r\"2", MainActivity.pendingAcceptedRequestId);
        assertTrue(Page.js(main.get()).contains("window.handleAcceptedFromNotification(\"r\\\"2\")"));
    }

    @Test
    public void incomingRequestShowsOverLockScreen() {
        // Cleared so that an activity recorded by an earlier launch cannot pass the null check
        // below.
        RecordingKeyguard.dismissing = null;
        MainActivity plain = Page.start(new Intent(app, MainActivity.class)).get();
        // Without incoming_request neither lock-screen flag may be set.
        assertFalse(shadowOf(plain).getShowWhenLocked() || shadowOf(plain).getTurnScreenOn());
        assertNull(RecordingKeyguard.dismissing);
        MainActivity ringing = Page.start(new Intent(app, MainActivity.class).putExtra("incoming_request", true)).get();
        assertTrue(shadowOf(ringing).getShowWhenLocked() && shadowOf(ringing).getTurnScreenOn());
        assertSame(ringing, RecordingKeyguard.dismissing);
    }
}
