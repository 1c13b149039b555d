package com.brivorio.android.lepton;

import java.util.Vector;

public class LeptonAlphaSort {
    public static boolean SKIP = false;
    public static boolean USE_INDEX_BUFFER = false;
    public static boolean NEVER_USE_INDEX_BUFFER = false;
    public static boolean ALPHA_RENDER_IN_PAR = false;

    public static void alphaSort(Vector<LeptonRenderer.AlphaBatch> batches, int count) { }
    public static void renderSorted() { }
    public static void stop() { }
    public static void release() { }
}
