package com.brivorio.android.lepton;

/**
 * 4x4 matrices as float[16] in column-major order, as GLES expects: element (row r, column c) is
 * m[c*4 + r], and the translation sits in m[12..14]. The *Apply methods multiply on the right, so
 * the new transform is applied to a vector before the old one.
 */
public class MatrUtil {

    private static final float[] temp = new float[16];
    private static final float[] temp2 = new float[16];

    public static void loadIdentity(float[] m) {
        for (int i = 0; i < 16; i++)
            m[i] = (i % 5 == 0) ? 1 : 0;
    }

    public static void loadTranslate(float[] m, float x, float y, float z) {
        loadIdentity(m);
        m[12] = x;
        m[13] = y;
        m[14] = z;
    }

    /**
     * fov is the vertical field of view in degrees.
     */
    public static void loadPerspective(float[] m, float fov, float aspect, float znear, float zfar) {
        float f = 1.0f / (float) Math.tan(fov * Lepton.DEG_TO_RAD / 2);

        for (int i = 0; i < 16; i++)
            m[i] = 0;

        m[0] = f / aspect;
        m[5] = f;
        m[10] = (zfar + znear) / (znear - zfar);
        m[11] = -1;
        m[14] = 2 * zfar * znear / (znear - zfar);
    }

    /**
     * res = a * b. res may be a or b.
     */
    public static synchronized void multiply(float[] res, float[] a, float[] b) {
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 4; r++) {
                float s = 0;
                for (int k = 0; k < 4; k++)
                    s += a[k * 4 + r] * b[c * 4 + k];
                temp[c * 4 + r] = s;
            }
        System.arraycopy(temp, 0, res, 0, 16);
        LeptonRenderer.MATRIX_MULT_COUNT++;
    }

    public static synchronized void translateApply(float[] m, float x, float y, float z) {
        loadTranslate(temp2, x, y, z);
        multiply(m, m, temp2);
    }

    public static synchronized void scaleApply(float[] m, float x, float y, float z) {
        loadIdentity(temp2);
        temp2[0] = x;
        temp2[5] = y;
        temp2[10] = z;
        multiply(m, m, temp2);
    }

    public static synchronized void rotateXApply(float[] m, float degrees) {
        float c = (float) Math.cos(degrees * Lepton.DEG_TO_RAD), s = (float) Math.sin(degrees * Lepton.DEG_TO_RAD);
        loadIdentity(temp2);
        temp2[5] = c;
        temp2[6] = s;
        temp2[9] = -s;
        temp2[10] = c;
        multiply(m, m, temp2);
    }

    public static synchronized void rotateYApply(float[] m, float degrees) {
        float c = (float) Math.cos(degrees * Lepton.DEG_TO_RAD), s = (float) Math.sin(degrees * Lepton.DEG_TO_RAD);
        loadIdentity(temp2);
        temp2[0] = c;
        temp2[2] = -s;
        temp2[8] = s;
        temp2[10] = c;
        multiply(m, m, temp2);
    }

    /**
     * res = m * (x, y, z, 1), only x, y and z written.
     */
    public static void multiplyByVec3XYZ(float[] res, float[] m, float x, float y, float z) {
        float rx = m[0] * x + m[4] * y + m[8] * z + m[12];
        float ry = m[1] * x + m[5] * y + m[9] * z + m[13];
        float rz = m[2] * x + m[6] * y + m[10] * z + m[14];
        res[0] = rx;
        res[1] = ry;
        res[2] = rz;
    }

    public static void vec3Subtract(float[] res, float[] a, float[] b) {
        res[0] = a[0] - b[0];
        res[1] = a[1] - b[1];
        res[2] = a[2] - b[2];
    }

    public static float vec3Length(float[] v) {
        return (float) Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    public static void vec3Normalize(float[] res, float[] v) {
        float l = vec3Length(v);
        if (l == 0)
            l = 1;
        res[0] = v[0] / l;
        res[1] = v[1] / l;
        res[2] = v[2] / l;
    }

    public static void vec3CrossProduct(float[] res, float[] a, float[] b) {
        float x = a[1] * b[2] - a[2] * b[1];
        float y = a[2] * b[0] - a[0] * b[2];
        float z = a[0] * b[1] - a[1] * b[0];
        res[0] = x;
        res[1] = y;
        res[2] = z;
    }
}
