/*
 * Launches MainActivity from the package's launcher intent. It checks that the Capacitor bridge
 * has a WebView and the BatteryOptimization plugin, and that a receiver is registered for the
 * sync-notification action.
 */
package com.ralvizo.marshal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: MainActivity launched from the manifest's launcher intent under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherIntentStartsBridgeWithPlugin() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = Page.start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).get();
        assertNotNull(activity.getBridge().getWebView());
        assertNotNull(activity.getBridge().getPlugin("BatteryOptimization"));
        // Looks through every receiver registered with the application for one whose filter has
        // the sync action.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
            .anyMatch(w -> w.intentFilter.hasAction("com.redrivo.marshal.ACTION_SYNC_NOTIFICATION")));
    }
}
