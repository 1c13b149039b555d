package com.google.vr.sdk.base;

import android.opengl.Matrix;

/**
 * Stand-in for the Google VR SDK's Eye: one eye of the headset, with its half of the window, its
 * offset from the head centre (the eye view) and its field of view.
 */
public class Eye {

    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    /** Half the distance between the eyes, in metres. */
    private static final float HALF_IPD = 0.032f;
    private static final float FOV_DEGREES = 90f;

    private final int type;
    private final Viewport viewport = new Viewport();
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];

    public Eye(int type, int windowWidth, int windowHeight) {
        this.type = type;
        int half = windowWidth / 2;
        viewport.setViewport(type == Type.LEFT ? 0 : half, 0, half, windowHeight);
        Matrix.setIdentityM(eyeView, 0);
        Matrix.translateM(eyeView, 0, type == Type.LEFT ? HALF_IPD : -HALF_IPD, 0, 0);
    }

    public int getType() {
        return type;
    }

    public Viewport getViewport() {
        return viewport;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        float aspect = (float) viewport.width / Math.max(1, viewport.height);
        Matrix.perspectiveM(perspective, 0, FOV_DEGREES, aspect, zNear, zFar);
        return perspective;
    }
}
