/*
 * Writes the values requests carry into BPCoreConfig and answers questions about the player app
 * through the context held by AppThread. init must run first: every other method reads
 * AppThread.getMainContext(), which is null until then.
 */
package com.galviza.boomplaycore;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;

/**
 * The core's configuration and the player app's presence.
 */
public class BPCore {
    public static final String BP_PACKAGE = "com.afmobi.boomplayer";

    /**
     * A null deviceId is taken from the device's ANDROID_ID.
     */
    public static void init(Context context, String channel, String token, String gaid, String deviceId) {
        AppThread.setMainContext(context);
        BPCoreConfig.channel = channel;
        BPCoreConfig.token = token;
        updateConfig(gaid, deviceId);
    }

    /**
     * Only stores the code; startRequestAsync copies it when a request starts, so it affects later
     * requests only.
     */
    public static void initEnvCode(int envCode) {
        BPCoreConfig.envCode = envCode;
    }

    /**
     * Also reached from init, after the context is stored, which the ANDROID_ID fallback needs.
     * gaid is stored as given, null included.
     */
    public static void updateConfig(String gaid, String deviceId) {
        BPCoreConfig.gaid = gaid;
        BPCoreConfig.deviceId = deviceId != null ? deviceId
                : Settings.Secure.getString(AppThread.getMainContext().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Judged only by whether the package manager knows BP_PACKAGE; the installed version is not
     * looked at here.
     */
    public static boolean isBPInstalled() {
        try {
            AppThread.getMainContext().getPackageManager().getPackageInfo(BP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Throws ActivityNotFoundException when the player app has no launch intent.
     */
    public static void launchBP() {
        Context context = AppThread.getMainContext();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(BP_PACKAGE);
        if (intent == null) {
            throw new ActivityNotFoundException("No launch intent for " + BP_PACKAGE);
        }
        // The stored context is an application context, which has no task of its own, so starting
        // an activity from it needs NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
