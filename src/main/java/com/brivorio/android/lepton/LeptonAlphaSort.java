package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Back-to-front drawing of the translucent batches. alphaSort orders the batches (EHL ones are
 * drawn before, unsorted) by the eye-space depth of their parts' centres. With USE_INDEX_BUFFER
 * the triangles inside each batch are ordered too, through an element array of 32-bit indices;
 * with ALPHA_RENDER_IN_PAR those per-batch sorts run on worker threads. The order is kept as
 * indices into the batch pool, so a second stereo pass reuses it for its rebuilt batches.
 */
public class LeptonAlphaSort {
    private static String TAG = "Lepton";

    public static boolean SKIP = false;
    public static boolean USE_INDEX_BUFFER = false;
    public static boolean NEVER_USE_INDEX_BUFFER = false;
    public static boolean ALPHA_RENDER_IN_PAR = false;

    // Batch indices from far to near, and where each one's triangles start in indices.
    static int[] order = new int[0];
    static int sortedCount = 0;
    private static int[] elementStart = new int[0];
    private static float[] depth = new float[0];
    private static Vector<LeptonRenderer.AlphaBatch> batches = null;

    static int[] indices = new int[0];
    private static final int[] indexBuffer = {0};
    private static ExecutorService workers = null;

    public static void alphaSort(Vector<LeptonRenderer.AlphaBatch> alphaBatches, int count) {
        batches = alphaBatches;

        if (order.length < count) {
            order = new int[count];
            elementStart = new int[count];
            depth = new float[count];
        }

        sortedCount = 0;

        for (int i = 0; i < count; i++) {
            LeptonRenderer.AlphaBatch b = alphaBatches.elementAt(i);

            if (b.isEHL)
                continue;

            LeptonObject.Part p = b.object.partAt(b.offset);
            depth[i] = b.object.eyeZ(p.center[0], p.center[1], p.center[2]);

            // Insertion sort: few batches, and mostly in last frame's order. Equal depths keep the
            // scene's order.
            int k = sortedCount++;
            if (!Lepton.ALPHA_UNSORTED_ALWAYS)
                for (; k > 0 && depth[order[k - 1]] > depth[i]; k--)
                    order[k] = order[k - 1];
            order[k] = i;
        }

        Lepton.ALPHA_SORT_COUNT++;

        if (USE_INDEX_BUFFER)
            sortTriangles();
    }

    private static void sortTriangles() {
        int total = 0;

        for (int k = 0; k < sortedCount; k++) {
            elementStart[k] = total;
            total += batches.elementAt(order[k]).length;
        }

        if (indices.length < total)
            indices = new int[total];

        if (ALPHA_RENDER_IN_PAR) {
            if (workers == null)
                workers = Executors.newFixedThreadPool(Math.max(1, Runtime.getRuntime().availableProcessors() - 1));

            ArrayList<Callable<Object>> tasks = new ArrayList<Callable<Object>>(sortedCount);

            for (int k = 0; k < sortedCount; k++) {
                final int pos = k;
                tasks.add(() -> { sortBatch(pos); return null; });
            }

            try {
                workers.invokeAll(tasks);
            } catch (InterruptedException e) {
                Log.w(TAG, "Alpha sort interrupted");
                Thread.currentThread().interrupt();
            }
        } else
            for (int k = 0; k < sortedCount; k++)
                sortBatch(k);

        if (indexBuffer[0] == 0)
            GLES20.glGenBuffers(1, indexBuffer, 0);

        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);
        GLES20.glBufferData(GLES20.GL_ELEMENT_ARRAY_BUFFER, total * 4, IntBuffer.wrap(indices, 0, total), GLES20.GL_STREAM_DRAW);
        GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);
    }

    /**
     * Orders one batch's triangles far to near by their centroids' eye-space z. Each key holds the
     * depth as an int that sorts like the float, above the triangle's number.
     */
    private static void sortBatch(int pos) {
        LeptonRenderer.AlphaBatch b = batches.elementAt(order[pos]);
        float[] c = b.object.partAt(b.offset).centroids;
        int n = b.length / 3, start = elementStart[pos];
        long[] keys = new long[n];

        for (int t = 0; t < n; t++) {
            int bits = Float.floatToIntBits(b.object.eyeZ(c[t * 3], c[t * 3 + 1], c[t * 3 + 2]));
            bits ^= (bits >> 31) & 0x7fffffff;
            keys[t] = ((long) bits << 32) | t;
        }

        Arrays.sort(keys);

        for (int t = 0; t < n; t++) {
            int first = b.offset + 3 * (int) keys[t];

            indices[start + 3 * t] = first;
            indices[start + 3 * t + 1] = first + 1;
            indices[start + 3 * t + 2] = first + 2;
        }
    }

    public static void renderSorted() {
        if (batches == null)
            return;

        if (USE_INDEX_BUFFER)
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, indexBuffer[0]);

        int count = Math.min(sortedCount, batches.size());

        for (int k = 0; k < count; k++) {
            LeptonRenderer.AlphaBatch b = batches.elementAt(order[k]);

            b.object.drawBatch(b, true, USE_INDEX_BUFFER ? elementStart[k] : -1);
        }

        if (USE_INDEX_BUFFER)
            GLES20.glBindBuffer(GLES20.GL_ELEMENT_ARRAY_BUFFER, 0);

        Lepton.ALPHA_BATCH_COUNT += count;
    }

    /**
     * Stops the sorting threads, before the model they read is unloaded.
     */
    public static void stop() {
        if (workers != null) {
            workers.shutdownNow();
            workers = null;
        }
    }

    public static void release() {
        if (indexBuffer[0] != 0)
            GLES20.glDeleteBuffers(1, indexBuffer, 0);
        indexBuffer[0] = 0;

        batches = null;
        sortedCount = 0;
        indices = new int[0];
    }
}
