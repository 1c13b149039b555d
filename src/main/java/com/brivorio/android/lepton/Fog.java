package com.brivorio.android.lepton;

public class Fog {
    public static boolean FOG_ENABLED = false;

    public static void setFog(boolean enabled, float near, float far, int color) { }
    public static void setFogPar(boolean reflection, boolean alpha) { }
}
