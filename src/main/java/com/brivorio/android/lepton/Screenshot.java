package com.brivorio.android.lepton;

public class Screenshot {
    public static void capture(int index) { }
}
