package com.brivorio.android.lepton;

public class LeptonView {
    public static LeptonView CAMERA = null;
    public static boolean CAMERA_SNAPPED = false;
    public static float SCALE_THETA = 1.0f;
    public static boolean THETA_RANGE_SET = false;

    public float y, theta, phi, dist = 1, fov = 45, aspect = 1, cx = 0.5f, cy = 0.5f;

    public static void setupFromModel(String[] cameraFlds) { }
    public void apply(float thetaIncrement) { }
    public boolean isStable() { return true; }
    public void doubleTapZoom(float x, float y) { }
}
