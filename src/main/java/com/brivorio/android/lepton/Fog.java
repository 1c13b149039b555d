package com.brivorio.android.lepton;

import android.util.Log;

/**
 * Distance fog: from near to far (eye distance in model units) surfaces go to the fog colour;
 * translucent ones fade out instead. The main and reflection programs compile it in through the
 * FOG define.
 */
public class Fog {
    private static String TAG = "Lepton";

    public static boolean FOG_ENABLED = false;

    private static float fogNear, fogFar, red, green, blue;

    /**
     * Runs on the GL thread, which rebuilds the main programs with or without fog. color is
     * 0xRRGGBB.
     */
    public static void setFog(boolean enabled, float near, float far, int color) {
        FOG_ENABLED = enabled;
        fogNear = near;
        fogFar = far;
        red = ((color >> 16) & 0xFF) / 255f;
        green = ((color >> 8) & 0xFF) / 255f;
        blue = (color & 0xFF) / 255f;

        Log.d(TAG, "Fog " + (enabled ? "on from " + near + " to " + far : "off"));

        Shaders.setPreprocessorVariable("FOG", enabled ? 1 : 0);
        Shaders.reloadMain();
    }

    /**
     * Sets the fog uniforms of the active program: the main one (reflection false), where alpha
     * selects fading for the translucent pass, or the reflection one, which fogs into its own
     * background.
     */
    public static void setFogPar(boolean reflection, boolean alpha) {
        Uniforms.setUniform1f(Uniforms.fogNearUniform, fogNear);
        Uniforms.setUniform1f(Uniforms.fogFarUniform, fogFar);
        Uniforms.setUniform1f(Uniforms.fogZNearUniform, LeptonRenderer.FOG_ZNEAR);
        Uniforms.setUniform1f(Uniforms.fogZFarUniform, LeptonRenderer.FOG_ZFAR);

        if (!reflection) {
            Uniforms.setUniform4f(Uniforms.bgcolor, red, green, blue, 1);
            Uniforms.setUniform1i(Uniforms.blendUniform, alpha ? 1 : 0);
        }
    }
}
