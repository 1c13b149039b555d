package com.brivorio.android.lepton;

public class TouchController {
    public static float[] touchx = new float[10];
    public static float[] touchy = new float[10];
    public static int touchCount = 0;

    public static boolean onTouchEvent(android.view.MotionEvent event) { return false; }
    public static void handleTouches() { }
    public static void initialize() { }
    public static boolean isMeasuring() { return false; }
}
