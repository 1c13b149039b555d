package com.google.ar.core;

import java.nio.FloatBuffer;

/**
 * Stand-in for the ARCore SDK's Frame: the camera state of one update, and the mapping from
 * display coordinates to the camera image.
 */
public class Frame {
    private final Camera camera;

    Frame(Camera camera) {
        this.camera = camera;
    }

    public Camera getCamera() {
        return camera;
    }

    /** Display (u, v) pairs, v down, to texture coordinates of the camera image (v = 0 at its top). */
    public void transformDisplayUvCoords(FloatBuffer uvIn, FloatBuffer uvOut) {
        while (uvIn.hasRemaining()) {
            float x = 2 * uvIn.get() - 1, y = 1 - 2 * uvIn.get();
            for (int i = 0; i < camera.quarterTurns; i++) {
                float t = x;
                x = y;
                y = -t;
            }
            uvOut.put((x + 1) / 2).put((1 - y) / 2);
        }
    }
}
