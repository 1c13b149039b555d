package com.google.ar.core;

import java.util.Arrays;

/**
 * Stand-in for the ARCore SDK's Camera: tracking state, and the view and projection matrices for
 * the display, computed from the sensor pose and image intrinsics turned to the display.
 */
public class Camera {
    private final TrackingState trackingState;
    private final Pose pose;
    private final float[] intrinsics;
    final int quarterTurns;

    Camera(TrackingState trackingState, Pose pose, float[] intrinsics, int quarterTurns) {
        this.trackingState = trackingState;
        this.pose = pose;
        this.intrinsics = intrinsics;
        this.quarterTurns = quarterTurns;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public void getViewMatrix(float[] dest, int offset) {
        pose.inverse().toMatrix(dest, offset);
        // Eye axes turned with the display: x' = -y, y' = x per quarter turn
        for (int i = 0; i < quarterTurns; i++)
            for (int c = 0; c < 4; c++) {
                float x = dest[offset + c * 4];
                dest[offset + c * 4] = -dest[offset + c * 4 + 1];
                dest[offset + c * 4 + 1] = x;
            }
    }

    public void getProjectionMatrix(float[] dest, int offset, float near, float far) {
        float fx = intrinsics[0], fy = intrinsics[1], cx = intrinsics[2], cy = intrinsics[3];
        float w = intrinsics[4], h = intrinsics[5];
        float sx = 2 * fx / w, sy = 2 * fy / h, ox = 1 - 2 * cx / w, oy = 2 * cy / h - 1;
        for (int i = 0; i < quarterTurns; i++) {
            float t = ox;
            ox = -oy;
            oy = t;
            t = sx;
            sx = sy;
            sy = t;
        }
        Arrays.fill(dest, offset, offset + 16, 0);
        dest[offset] = sx;
        dest[offset + 5] = sy;
        dest[offset + 8] = ox;
        dest[offset + 9] = oy;
        dest[offset + 10] = -(far + near) / (far - near);
        dest[offset + 11] = -1;
        dest[offset + 14] = -2 * far * near / (far - near);
    }
}
