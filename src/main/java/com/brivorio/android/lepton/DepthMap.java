package com.brivorio.android.lepton;

public class DepthMap {
    public static void renderDepthForMeasure() { }
}
