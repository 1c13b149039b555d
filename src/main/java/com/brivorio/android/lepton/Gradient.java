package com.brivorio.android.lepton;

public class Gradient {
    public static boolean IS_SET = false;
    public static boolean animationInProgress = false;

    public static void render() { }
    public static void release() { }
    public static void setAnimatedGradient() { }
}
