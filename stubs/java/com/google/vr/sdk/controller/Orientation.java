package com.google.vr.sdk.controller;

/**
 * Stand-in for the Google VR SDK's controller Orientation: a unit quaternion (w, x, y, z).
 */
public class Orientation {
    public float w = 1, x, y, z;

    public void set(float w, float x, float y, float z) {
        this.w = w;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Writes the rotation as a column-major 4x4 matrix, as GLES expects. */
    public float[] toRotationMatrix(float[] m) {
        float xx = x * x, yy = y * y, zz = z * z;
        float xy = x * y, xz = x * z, yz = y * z;
        float wx = w * x, wy = w * y, wz = w * z;

        m[0] = 1 - 2 * (yy + zz); m[4] = 2 * (xy - wz);     m[8] = 2 * (xz + wy);      m[12] = 0;
        m[1] = 2 * (xy + wz);     m[5] = 1 - 2 * (xx + zz); m[9] = 2 * (yz - wx);      m[13] = 0;
        m[2] = 2 * (xz - wy);     m[6] = 2 * (yz + wx);     m[10] = 1 - 2 * (xx + yy); m[14] = 0;
        m[3] = 0;                 m[7] = 0;                 m[11] = 0;                 m[15] = 1;
        return m;
    }
}
