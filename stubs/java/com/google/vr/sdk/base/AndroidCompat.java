package com.google.vr.sdk.base;

import android.app.Activity;

/**
 * Stand-in for the Google VR SDK's AndroidCompat (the SDK is not served). There is no Daydream
 * headset here: VR mode can never be switched on.
 */
public class AndroidCompat {

    public static boolean trySetVrModeEnabled(Activity activity, boolean enabled) {
        return false;
    }

    public static void setVrModeEnabled(Activity activity, boolean enabled) {
    }

    public static void setSustainedPerformanceMode(Activity activity, boolean enabled) {
    }
}
