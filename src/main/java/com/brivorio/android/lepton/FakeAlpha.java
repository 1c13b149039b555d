package com.brivorio.android.lepton;

public class FakeAlpha {
    public static void detectFakeAlpha() { }
}
