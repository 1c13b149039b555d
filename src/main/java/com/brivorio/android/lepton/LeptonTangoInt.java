package com.brivorio.android.lepton;

/**
 * An AR device session (Tango), as Lepton and LeptonRenderer use it.
 */
public interface LeptonTangoInt {
    void activate();

    void deactivate(boolean pause, boolean restoreReflection);

    boolean isActivated();

    boolean isInitializing();

    boolean useTexture();

    void renderTexture();

    void getPerspectiveProjection(float[] projection, float znear, float zfar, boolean landscape);

    void getModelViewMatrix();

    void setSavedReflection(boolean enabled);
}
