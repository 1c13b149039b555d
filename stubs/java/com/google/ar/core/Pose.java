package com.google.ar.core;

/**
 * Stand-in for the ARCore SDK's Pose: a rigid transform, translation in metres and rotation as a
 * quaternion (x, y, z, w), with the matrix and inverse the SDK computes.
 */
public class Pose {
    private final float[] t, q;

    public Pose(float[] translation, float[] rotation) {
        t = translation.clone();
        q = rotation.clone();
    }

    /** Column-major 4x4 matrix of this transform. */
    public void toMatrix(float[] dest, int offset) {
        float x = q[0], y = q[1], z = q[2], w = q[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                t[0], t[1], t[2], 1};
        System.arraycopy(m, 0, dest, offset, 16);
    }

    public Pose inverse() {
        float[] m = new float[16];
        toMatrix(m, 0);
        // -R^T t
        float[] ti = new float[3];
        for (int i = 0; i < 3; i++)
            ti[i] = -(m[i * 4] * t[0] + m[i * 4 + 1] * t[1] + m[i * 4 + 2] * t[2]);
        return new Pose(ti, new float[] {-q[0], -q[1], -q[2], q[3]});
    }
}
