/*
 * Answers whether a package is installed on the device, asking the package manager once per name
 * and caching the answer in a static map that lasts until reset() clears it.
 */
package com.braririo.lib.action.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.braririo.utils.Debug;

import java.util.HashMap;
import java.util.Map;

/**
 * Package checker.
 */
public class PackageChecker {
    private static final String TAG = "PackageChecker";
    private static Map<String, Boolean> sCheckMap = new HashMap<>();

    public static void reset() {
        sCheckMap.clear();
    }

    public static boolean isInstalled(Context context, String packageName) {
        // A cached answer wins, so a package installed or removed after its first check keeps its
        // old answer until reset() runs.
        if (sCheckMap.containsKey(packageName)) {
            boolean isInstalled = sCheckMap.get(packageName);
            Debug.logD(TAG, packageName + ".isInstalled = " + isInstalled);
            return isInstalled;
        } else {
            boolean isInstalled = false;
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                isInstalled = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            // A missing package is cached as false too.
            sCheckMap.put(packageName, isInstalled);
            Debug.logD(TAG, packageName + ".isInstalled = " + isInstalled);
            return isInstalled;
        }

    }


}
