package com.brivorio.android.lepton;

public class LeptonTango2 implements LeptonTangoInt {
    public static double startModelDisappearanceTime = 0;
    public static double startModelAppearanceTime = 0;
    public static double MODEL_APPEARANCE_TIME = 1.0;

    public static boolean isTangoDevice() { return false; }
    public void activate() { }
    public void deactivate(boolean pause, boolean restoreReflection) { }
    public boolean isActivated() { return false; }
    public boolean isInitializing() { return false; }
    public boolean useTexture() { return false; }
    public void renderTexture() { }
    public void getPerspectiveProjection(float[] projection, float znear, float zfar, boolean landscape) { }
    public void getModelViewMatrix() { }
    public void setSavedReflection(boolean enabled) { }
}
