package com.brivorio.android.lepton;

public class LeptonMaterial {
    public static void enableCullFace(boolean enable) { }
}
