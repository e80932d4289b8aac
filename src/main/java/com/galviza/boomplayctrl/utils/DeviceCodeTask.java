/*
 * Runnable that carries two device codes fixed at construction and, when executed, writes each to
 * its own cache file in turn.
 */
package com.galviza.boomplayctrl.utils;

import android.os.Build;

import com.galviza.boomplayctrl.PlayKitStorage;

public final class DeviceCodeTask implements Runnable {

    public final String deviceCode;
    public final String mdDeviceCode;

    public DeviceCodeTask(String deviceCode, String mdDeviceCode) {
        this.deviceCode = deviceCode;
        this.mdDeviceCode = mdDeviceCode;
    }

    // Persists both device codes and, on Android 10+, stores the player id preference.
    @Override
    public void run() {
        String filePath = PlayKitStorage.buildCachePath("device_code", "device_code");
        PlayKitStorage.writeFile(filePath, deviceCode);

        filePath = PlayKitStorage.buildCachePath("md_dvc_cod", "md_dvc_cod");
        PlayKitStorage.writeFile(filePath, mdDeviceCode);

        // playerId is read when the task runs, not when it is built, so the stored preference
        // reflects its value at execution time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            PlayKitStorage.putPreference(PlayKitStorage.KEY_BP_ID,PlayKitStorage.playerId);
    }
}
