package com.brivorio.android.lepton;

public class LeptonTTS {
    public static void installTTSAPI() { }
    public static void checkForCompletion() { }
    public static void interrupt() { }
    public static void shutdown() { }
}
