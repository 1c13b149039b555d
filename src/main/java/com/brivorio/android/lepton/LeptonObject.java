package com.brivorio.android.lepton;

import java.util.Vector;

public class LeptonObject {
    public static int[] vboID = new int[1];

    public String objID;
    public int objIndex;
    public float effectiveAlpha = 1;
    public float scaleX = 1, scaleY = 1, scaleZ = 1;
    public float[] worldTransform = new float[16];
    public float[] projectionModelViewMatrix = new float[16];
    public Vector<LeptonHotspot> trackedHotspots = null;

    // Local placement under the parent: translation, rotation about Y in degrees, and the
    // object's own alpha. Scripts animate these.
    public float tx, ty, tz, rotY, alpha = 1;

    public static class ScreenCoords {
        public int x, y;
    }

    public static void getMinMaxY() { }
    public static void setObjectColor(int index) { }

    public void createChildrenArrays() { }
    public void calculateMinMaxZ() { }
    public void calculateAllTransforms(boolean b) { }
    public void render() { }
    public void renderScene() { }
    public void renderBatch(LeptonRenderer.AlphaBatch batch, boolean materials) { }
    public ScreenCoords screenCoords(float x, float y, float z) { return new ScreenCoords(); }
}
