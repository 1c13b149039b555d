package com.brivorio.android.lepton;

public class LeptonScript {
    public static void addScriptRecord(String[] flds) { }
    public static void clearScripts() { }
    public static void playScript(String name, boolean a, boolean b) { }
    public static boolean isRunning() { return false; }
    public static void performScript() { }
    public static void pauseScript(boolean b) { }
    public static void continueScript(boolean b) { }
}
