/*
 * Calls each method of the BatteryOptimization plugin through the bridge as the page does, then
 * checks the JavaScript result handed back or the effect on the device. The tests cover the
 * battery-exemption query and prompt, the saved auth session and declined ids, stopping the
 * ringing, the pending accepted id and the OEM settings fallbacks. Before each test a fresh
 * MainActivity is started with Page.start, which also resets the pending accepted id.
 */
package com.ralvizo.marshal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** The plugin "BatteryOptimization", called as the page calls it. */
@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private Application app;
    private MainActivity activity;

    @Before
    public void startApp() {
        app = RuntimeEnvironment.getApplication();
        activity = Page.start(new Intent(app, MainActivity.class)).get();
    }

    @Test
    public void isIgnoringBatteryOptimizationsFollowsPowerManager() throws Exception {
        // The manufacturer is reported lowercased, so "Xiaomi" comes back as "xiaomi".
        ShadowBuild.setManufacturer("Xiaomi");
        String result = Page.call(activity, "isIgnoringBatteryOptimizations", "{}");
        assertTrue(result, result.contains("\"isIgnoring\":false") && result.contains("\"manufacturer\":\"xiaomi\""));
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        assertTrue(Page.call(activity, "isIgnoringBatteryOptimizations", "{}").contains("\"isIgnoring\":true"));
    }

    @Test
    public void requestIgnoreBatteryOptimizationsPromptsOnlyWhenNotExempt() throws Exception {
        // Not exempt by default, so the plugin opens the system exemption prompt for this package.
        assertTrue(Page.call(activity, "requestIgnoreBatteryOptimizations", "{}").contains("\"success\":true"));
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, prompt.getAction());
        assertEquals(Uri.parse("package:com.ralvizo.marshal"), prompt.getData());
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        // Once exempt, the same call opens nothing.
        Page.call(activity, "requestIgnoreBatteryOptimizations", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void saveAuthSessionKeepsWhatIsNotSent() throws Exception {
        Page.call(activity, "saveAuthSession", "{\"marshalId\":\"m7\",\"token\":\"t1\"}");
        // The second call sends only a token, so marshal_id keeps m7 while auth_token becomes t2.
        Page.call(activity, "saveAuthSession", "{\"token\":\"t2\"}");
        SharedPreferences prefs = app.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE);
        assertEquals("m7", prefs.getString("marshal_id", null));
        assertEquals("t2", prefs.getString("auth_token", null));
    }

    @Test
    public void stopRingtoneServiceStopsRingingAndClearsNotification() throws Exception {
        // Rings first so there is a service and notification 1001 to stop.
        Pushes.ring(app, "r1", null, null);
        Page.call(activity, "stopRingtoneService", "{}");
        assertEquals(RingtoneService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertNull(shadowOf(Pushes.notifications(app)).getNotification(1001));
    }

    @Test
    public void getNativeDeclinedIdsListsDeclines() throws Exception {
        // With nothing declined the ids come back as an empty string, not a missing key.
        assertTrue(Page.call(activity, "getNativeDeclinedIds", "{}").contains("\"ids\":\"\""));
        Pushes.decline(app, "r1");
        Pushes.decline(app, "r2");
        assertTrue(Page.call(activity, "getNativeDeclinedIds", "{}").contains("\"ids\":\"r1,r2\""));
    }

    @Test
    public void getPendingNotificationActionResolvesAcceptedIdOnce() throws Exception {
        // Replaces the activity with one launched carrying accepted id a1.
        activity = Page.start(new Intent(app, MainActivity.class).putExtra("accepted_request_id", "a1")).get();
        assertTrue(Page.call(activity, "getPendingNotificationAction", "{}").contains("\"acceptedRequestId\":\"a1\""));
        // The second call no longer has the key, so the id is handed over once.
        assertFalse(Page.call(activity, "getPendingNotificationAction", "{}").contains("acceptedRequestId"));
    }

    @Test
    public void openOemBatterySettingsFallsBack() throws Exception {
        // From here an activity start whose intent resolves to nothing fails, so each fallback
        // below only works once resolve registers it.
        shadowOf(app).checkActivities(true);
        ShadowBuild.setManufacturer("Xiaomi");
        // On Xiaomi with nothing resolvable no settings screen opens and success is false.
        assertTrue(Page.call(activity, "openOemBatterySettings", "{}").contains("\"success\":false"));
        Intent appInfo = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.ralvizo.marshal"));
        // Making app details resolvable gives the plugin a screen to fall back to.
        resolve(appInfo);
        Page.call(activity, "openOemBatterySettings", "{}");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        ComponentName vendor = new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
        // When the Xiaomi autostart screen is present it is opened rather than app details.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(vendor);
        Page.call(activity, "openOemBatterySettings", "{}");
        assertEquals(vendor, shadowOf(activity).getNextStartedActivity().getComponent());
        ShadowBuild.setManufacturer("Acme");
        // For a manufacturer with no vendor screen, the battery optimization settings list is the
        // screen checked for and reported with success true.
        resolve(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
        assertTrue(Page.call(activity, "openOemBatterySettings", "{}").contains("\"success\":true"));
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /**
     * Registers a system-settings activity for the intent so the package manager resolves it.
     */
    private void resolve(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.android.settings";
        info.activityInfo.name = "Settings";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }
}
