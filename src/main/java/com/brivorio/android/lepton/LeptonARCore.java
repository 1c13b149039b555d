package com.brivorio.android.lepton;

public class LeptonARCore {
    public boolean isSupported() { return false; }
    public boolean isActivated() { return false; }
    public boolean isInitializing() { return false; }
    public boolean isPositioned() { return false; }
    public void update() { }
    public void renderTexture(boolean background) { }
    public void getPerspectiveProjection(float[] projection, float znear, float zfar) { }
    public void getModelViewMatrix(float[] modelView) { }
    public void setDisplayGeometry(int width, int height) { }
    public void deactivate(boolean pause, boolean restoreReflection) { }
}
