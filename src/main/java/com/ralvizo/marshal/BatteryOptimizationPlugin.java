/*
 * Exposes native Android calls to the web layer as a Capacitor plugin. It checks and requests
 * exemption from battery optimization, opens vendor background-start settings, and stops the
 * incoming-request ringtone. It also passes data between the web layer and the other native
 * classes. saveAuthSession writes the marshal id and token into the shared preferences file that
 * NotificationActionReceiver reads when accepting from a notification. getNativeDeclinedIds
 * returns the declined-id list that the same receiver appends to. getPendingNotificationAction
 * hands over and clears the id MainActivity stores after a notification accept. Each method
 * settles the call once, and only openOemBatterySettings can reject.
 */
package com.ralvizo.marshal;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "BatteryOptimization")
public class BatteryOptimizationPlugin extends Plugin {

    @PluginMethod
    public void isIgnoringBatteryOptimizations(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is reported as not ignoring, so the web layer sees that case as
        // still optimized.
        boolean isIgnoring = pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
        ret.put("isIgnoring", isIgnoring);
        // Lowercased, which is the same form openOemBatterySettings tests with contains.
        ret.put("manufacturer", Build.MANUFACTURER.toLowerCase());
        call.resolve(ret);
    }

    @PluginMethod
    public void requestIgnoreBatteryOptimizations(PluginCall call) {
        Context context = getContext();
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The system exemption dialog opens only when the app is not already exempt. Either way
        // the call resolves at once, without waiting for the user's choice.
        if (pm != null && !pm.isIgnoringBatteryOptimizations(context.getPackageName())) {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI names which app the exemption dialog is for.
            intent.setData(Uri.parse("package:" + context.getPackageName()));
            // Added so the launch does not depend on getContext() being an Activity context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
        call.resolve();
    }

    @PluginMethod
    public void saveAuthSession(PluginCall call) {
        // Either value may be absent, and only the supplied ones are written. A call carrying just
        // a token keeps the marshal id stored earlier.
        String marshalId = call.getString("marshalId");
        String token = call.getString("token");
        Log.d("BatteryOptPlugin", "saveAuthSession native called with marshalId='" + marshalId + "', token " + (token != null ? "present" : "null"));
        
        Context context = getContext();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            if (marshalId != null) {
                editor.putString("marshal_id", marshalId);
                Log.d("BatteryOptPlugin", "saveAuthSession wrote marshal_id='" + marshalId + "' to redrivo_prefs");
            }
            if (token != null) {
                editor.putString("auth_token", token);
                Log.d("BatteryOptPlugin", "saveAuthSession wrote auth_token to redrivo_prefs");
            }
            // commit writes synchronously, so the values are stored before the call resolves. Its
            // result is only logged, and the call resolves even when the write fails.
            boolean success = editor.commit();
            Log.d("BatteryOptPlugin", "saveAuthSession commit success=" + success);
        } else {
            Log.e("BatteryOptPlugin", "saveAuthSession failed: context is null");
        }
        // Resolves even when context was null, so the web layer gets no signal that nothing was
        // saved.
        call.resolve();
    }

    @PluginMethod
    public void stopRingtoneService(PluginCall call) {
        Context context = getContext();
        Log.d("BatteryOptPlugin", "stopRingtoneService() native method invoked.");
        if (context != null) {
            // stopService returns false when the service was not running; that result is only
            // logged.
            boolean stopped = context.stopService(new Intent(context, RingtoneService.class));
            Log.d("BatteryOptPlugin", "context.stopService(RingtoneService) completed. Was running: " + stopped);
            
            // Also clear the notification directly
            NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // Cancelled even if the service was not running.
                nm.cancel(RingtoneService.NOTIFICATION_ID);
            }
        }
        call.resolve();
    }

    @PluginMethod
    public void getNativeDeclinedIds(PluginCall call) {
        Context context = getContext();
        JSObject ret = new JSObject();
        if (context != null) {
            SharedPreferences prefs = context.getSharedPreferences("redrivo_prefs", Context.MODE_PRIVATE);
            // Returns the raw comma-separated string that NotificationActionReceiver builds, for
            // example "r1,r2", or "" when nothing was declined. Splitting it is left to the
            // caller.
            ret.put("ids", prefs.getString("declined_request_ids", ""));
        } else {
            ret.put("ids", "");
        }
        call.resolve(ret);
    }

    @PluginMethod
    public void getPendingNotificationAction(PluginCall call) {
        JSObject ret = new JSObject();
        // Read-and-clear hand-off: the first call after a notification accept gets the id, and
        // later calls get null until MainActivity stores another.
        ret.put("acceptedRequestId", MainActivity.pendingAcceptedRequestId);
        MainActivity.pendingAcceptedRequestId = null; // Clear after retrieval
        call.resolve(ret);
    }

    @PluginMethod
    public void openOemBatterySettings(PluginCall call) {
        Context context = getContext();
        if (context == null) {
            call.reject("Context is null");
            return;
        }

        String manufacturer = Build.MANUFACTURER.toLowerCase();
        Intent intent = new Intent();
        // Set when a vendor component was chosen. It does not prove the page exists; that is
        // learned only when startActivity throws.
        boolean openedVendorPage = false;

        // Branches test substrings of the lowercased manufacturer in order, so the first match
        // wins. Two of the branches target the same component.
        if (manufacturer.contains("xiaomi")) {
            intent.setComponent(new ComponentName(
                    "com.miui.securitycenter",
                    "com.miui.permcenter.autostart.AutoStartManagementActivity"
            ));
            openedVendorPage = true;
        } else if (manufacturer.contains("oppo")) {
            intent.setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
            openedVendorPage = true;
        } else if (manufacturer.contains("vivo")) {
            intent.setComponent(new ComponentName(
                    "com.vivo.permissionmanager",
                    "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
            ));
            openedVendorPage = true;
        } else if (manufacturer.contains("huawei") || manufacturer.contains("honor")) {
            intent.setComponent(new ComponentName(
                    "com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"
            ));
            openedVendorPage = true;
        } else if (manufacturer.contains("oneplus")) {
            // OnePlus uses the same ColorOS safe center page as Oppo
            intent.setComponent(new ComponentName(
                    "com.coloros.safecenter",
                    "com.coloros.safecenter.permission.startup.StartupAppListActivity"
            ));
            openedVendorPage = true;
        }

        // Applied to the vendor intent only, because each fallback intent adds the flag itself.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            if (openedVendorPage) {
                context.startActivity(intent);
            } else {
                // With no vendor match, opens the system-wide battery optimization list rather
                // than a per-app page.
                Intent fallback = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            }
        } catch (Exception e) {
            // Any launch failure lands here, such as ActivityNotFoundException when the vendor
            // component is absent. That includes a failure of the generic list, and the app
            // details page for this package is tried next.
            Log.w("BatteryOptPlugin", "OEM intent launch failed, falling back to standard App Info screen", e);
            try {
                Intent fallback = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                fallback.setData(Uri.parse("package:" + context.getPackageName()));
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(fallback);
            } catch (Exception e2) {
                Log.e("BatteryOptPlugin", "Fallback App Info launch failed", e2);
                // The call is rejected only when the app details page also fails, using the second
                // exception's message.
                call.reject("Failed to open settings: " + e2.getMessage());
                return;
            }
        }
        call.resolve();
    }
}
