package com.brivorio.android.lepton;

public class Shaders {
    public static boolean LOG = true;

    public static void setPreprocessorVariable(String name, int value) { }
    public static void loadPrograms() { }
    public static void loadProperProgram() { }
    public static void reloadMain() { }
    public static void useProgram(int i) { }
}
