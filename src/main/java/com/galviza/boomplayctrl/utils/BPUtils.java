/*
 * Reads the installed version code of the package named by BPCore.BP_PACKAGE and compares it with
 * fixed minimums to decide which features are available. Each support check queries PackageManager
 * again; the two constant getters report this library's own version.
 */
package com.galviza.boomplayctrl.utils;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.galviza.boomplaycore.AppThread;
import com.galviza.boomplaycore.BPCore;

public class BPUtils {

    public static boolean isBPSupport(){
        return BPUtils.getBPVersionCode() >=1580;
    }
    public static boolean isBPSupportSendCmd(){
        return BPUtils.getBPVersionCode() >=5821;
    }

    public static long getBPVersionCode() {
        long versionCode = 0;
        try {
            PackageInfo packageInfo = AppThread.getMainContext().getPackageManager().getPackageInfo(BPCore.BP_PACKAGE, 0);
            if (packageInfo!=null) {
                // getLongVersionCode exists only from API 28, so older devices fall back to the
                // int versionCode field.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    versionCode = packageInfo.getLongVersionCode();
                } else {
                    versionCode = packageInfo.versionCode;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is not installed yields 0, so both support checks return false.
            versionCode = 0;
        }
        return versionCode;
    }

    public static int getBPPlayControlVersionCode() {
        return 144;
    }

    public static String getBPPlayControlVersionName() {
        return "1.4.4";
    }
}
