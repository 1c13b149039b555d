package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.util.Log;

import java.nio.FloatBuffer;
import java.util.Vector;

/**
 * Images the page places in the VR scene through the bridge. Each is a textured quad centred at
 * x,y,z of the scene, facing +Z, width by height, in model units or in mm (then divided by
 * Lepton.MODEL.mm). Sensors are rectangles in the image's u,v (0..1 from the top left corner) that
 * the controller beam can point at. The bridge thread adds and removes images while the GL thread
 * draws them, so every entry point is synchronized; GL objects are made and deleted on the GL
 * thread only.
 */
public class LeptonVRImage {

    private static String TAG = "Lepton";

    // One quad buffer for all images. VR_Activity.onDestroy resets it to -1 with its context.
    public static int commonVBOID = -1;

    private static Vector<LeptonVRImage> images = new Vector<LeptonVRImage>();
    // Textures of removed images, deleted by releaseReleased on the GL thread.
    private static Vector<Integer> released = new Vector<Integer>();

    public String imageID;
    // u, v of the image where the beam hits it, and the distance from the beam origin.
    public float[] pointedUV = new float[3];

    private String fileName;
    private float x, y, z, width, height;
    private boolean mm;
    private Sensor[] sensors;
    private int[] tex = {0};
    private boolean opaque, failed;

    private static float[] placement = new float[16], inverse = new float[16], mvp = new float[16];
    private static float[] o = new float[3], t = new float[3], v = new float[3];
    private static int[] tex1 = new int[1];

    public static class Sensor {
        public LeptonVRImage image;
        public String sensorID;
        private float u0, v0, u1, v1;
    }

    /**
     * Bridge call. An image with the same id is replaced. sensors is "id,u0,v0,u1,v1" per sensor,
     * sensors separated by ';', for example "buy,0,0.8,0.5,1;info,0.5,0.8,1,1".
     */
    public static synchronized void addVRImage(String id, String fileName, float x, float y, float z,
                                               float width, float height, boolean mm, String sensors) {
        removeVRImage(id);

        LeptonVRImage img = new LeptonVRImage();
        img.imageID = id;
        img.fileName = fileName;
        img.x = x; img.y = y; img.z = z;
        img.width = width; img.height = height;
        img.mm = mm;

        String[] s = (sensors == null || sensors.trim().length() == 0) ? new String[0] : sensors.split(";");
        img.sensors = new Sensor[s.length];
        for (int i = 0; i < s.length; i++) {
            String[] f = s[i].split(",");
            Sensor sensor = img.sensors[i] = new Sensor();
            sensor.image = img;
            sensor.sensorID = f[0].trim();
            sensor.u0 = Float.parseFloat(f[1]);
            sensor.v0 = Float.parseFloat(f[2]);
            sensor.u1 = Float.parseFloat(f[3]);
            sensor.v1 = Float.parseFloat(f[4]);
        }
        images.add(img);
        Log.d(TAG, "VR image " + id + " added: " + fileName + " with " + s.length + " sensors");
    }

    /**
     * Bridge call. The texture is freed later on the GL thread.
     */
    public static synchronized void removeVRImage(String id) {
        for (int i = images.size() - 1; i >= 0; i--)
            if (images.elementAt(i).imageID.equals(id))
                images.remove(i).release();
    }

    private void release() {
        if (tex[0] != 0)
            released.add(tex[0]);
        tex[0] = 0;
    }

    public static synchronized void releaseReleased() {
        for (int i = 0; i < released.size(); i++) {
            tex1[0] = released.elementAt(i);
            GLES20.glDeleteTextures(1, tex1, 0);
        }
        released.clear();
    }

    /**
     * Called on the GL thread when the model is unloaded.
     */
    public static synchronized void deleteAllVRImages() {
        for (int i = 0; i < images.size(); i++)
            images.elementAt(i).release();
        images.clear();
        releaseReleased();
    }

    /**
     * The quad's transform into the current (eye) space: modelview * translate * scale.
     */
    private void place(float[] m) {
        float s = mm ? 1f / Lepton.MODEL.mm : 1f;
        MatrUtil.loadTranslate(mvp, x * s, y * s, z * s);
        MatrUtil.scaleApply(mvp, width * s, height * s, 1);
        MatrUtil.multiply(m, Lepton.MODELVIEW_MATRIX, mvp);
    }

    /**
     * Moves the far side of the scene (Lepton.GLOBAL_MIN_Z, eye space, negative ahead) out to the
     * farthest image corner, so the far plane buildProjection makes from it does not clip images.
     */
    public static synchronized void adjustClippingPlanes() {
        for (int i = 0; i < images.size(); i++) {
            images.elementAt(i).place(placement);
            for (int c = 0; c < 4; c++) {
                MatrUtil.multiplyByVec3XYZ(v, placement, (c & 1) - 0.5f, (c >> 1) - 0.5f, 0);
                if (v[2] < Lepton.GLOBAL_MIN_Z)
                    Lepton.GLOBAL_MIN_Z = v[2];
            }
        }
    }

    /**
     * Decodes the image file and uploads it. A file that cannot be read is logged once and the
     * image is not drawn. Android bitmaps are premultiplied, as the blending expects.
     */
    private void loadTexture() {
        byte[] b = VR_FileCache.get(fileName);
        Bitmap bitmap = (b == null) ? null : BitmapFactory.decodeByteArray(b, 0, b.length);
        if (bitmap == null) {
            Log.e(TAG, "VR image " + imageID + ": cannot read " + fileName);
            failed = true;
            return;
        }
        GLES20.glGenTextures(1, tex, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        opaque = !bitmap.hasAlpha();
        bitmap.recycle();
    }

    /**
     * Two triangles of 8 floats a vertex (XYZ, UV, normal), x from -0.5 to 0.5 as u goes 0 to 1
     * and y from 0.5 to -0.5 as v goes 0 to 1.
     */
    private static void createQuad() {
        float[][] uv = { {0, 0}, {0, 1}, {1, 1}, {0, 0}, {1, 1}, {1, 0} };
        float[] quad = new float[6 * 8];
        for (int i = 0; i < 6; i++) {
            quad[i * 8] = uv[i][0] - 0.5f;
            quad[i * 8 + 1] = 0.5f - uv[i][1];
            quad[i * 8 + 3] = uv[i][0];
            quad[i * 8 + 4] = uv[i][1];
            quad[i * 8 + 7] = 1;
        }
        int[] id = new int[1];
        GLES20.glGenBuffers(1, id, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, id[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, quad.length * 4, FloatBuffer.wrap(quad), GLES20.GL_STATIC_DRAW);
        commonVBOID = id[0];
    }

    /**
     * Draws the opaque images (no blending, depth written) or the translucent ones (premultiplied
     * blending, depth not written). Textures are loaded on the first pass that meets them.
     */
    public static synchronized void renderImages(boolean opaque) {
        if (images.size() == 0) return;

        if (commonVBOID == -1)
            createQuad();

        Shaders.useProgram(0);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVBOID);
        final int stride = 8 * 4;
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);       // XYZ
        GLES20.glEnableVertexAttribArray(1);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 3 * 4);   // U V
        GLES20.glEnableVertexAttribArray(2);
        GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 5 * 4);   // Normal

        if (opaque) {
            GLES20.glDisable(GLES20.GL_BLEND);
        } else {
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glDepthMask(false);
        }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        LeptonMaterial.enableCullFace(false);

        Uniforms.setUniform4f(Uniforms.color, 1, 1, 1, 1);
        Uniforms.setUniform1i(Uniforms.isTextured, 1);
        Uniforms.setUniform1i(Uniforms.isFiltered, 0);
        Uniforms.setUniform1i(Uniforms.tex, 0);
        Uniforms.setUniform1i(Uniforms.hasAlphaTexture, 0);
        Uniforms.setUniform1i(Uniforms.isVideo, 0);
        Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
        if (Lepton.USE_ISLIT_UNIFORM)
            Uniforms.setUniform1i(Uniforms.isLit, 0);
        else
            Uniforms.setUniform1f(Uniforms.ambient, 1);

        for (int i = 0; i < images.size(); i++) {
            LeptonVRImage img = images.elementAt(i);
            if (img.tex[0] == 0 && !img.failed)
                img.loadTexture();
            if (img.tex[0] == 0 || img.opaque != opaque)
                continue;

            img.place(placement);
            MatrUtil.multiply(mvp, Lepton.PROJECTION_MATRIX, placement);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, placement);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, mvp);

            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, img.tex[0]);
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
        }

        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        LeptonMaterial.enableCullFace(true);
        LeptonRenderer.setGlobalBufferObject(0, true);
    }

    /**
     * Intersects the beam from origin through tip (eye space of the first stereo pass, as
     * VR_Controller gives them) with every image's plane. The nearest image hit gets pointedUV;
     * the sensor under that point is returned, or null when the beam meets no image or no sensor
     * of the nearest one.
     */
    public static synchronized Sensor pointingToSensor(float[] origin, float[] tip) {
        LeptonVRImage nearest = null;
        MatrUtil.vec3Subtract(v, tip, origin);
        float length = MatrUtil.vec3Length(v);

        for (int i = 0; i < images.size(); i++) {
            LeptonVRImage img = images.elementAt(i);
            img.place(placement);
            if (!Matrix.invertM(inverse, 0, placement, 0)) continue;

            // In the quad's own space the image lies in z = 0.
            MatrUtil.multiplyByVec3XYZ(o, inverse, origin[0], origin[1], origin[2]);
            MatrUtil.multiplyByVec3XYZ(t, inverse, tip[0], tip[1], tip[2]);
            float dz = t[2] - o[2];
            if (dz == 0) continue;
            float s = -o[2] / dz;
            if (s <= 0) continue;

            float u = o[0] + s * (t[0] - o[0]) + 0.5f;
            float w = 0.5f - (o[1] + s * (t[1] - o[1]));
            if (u < 0 || u > 1 || w < 0 || w > 1) continue;

            if (nearest == null || s * length < nearest.pointedUV[2]) {
                nearest = img;
                img.pointedUV[0] = u;
                img.pointedUV[1] = w;
                img.pointedUV[2] = s * length;
            }
        }
        if (nearest == null) return null;

        for (int i = 0; i < nearest.sensors.length; i++) {
            Sensor sensor = nearest.sensors[i];
            if (nearest.pointedUV[0] >= sensor.u0 && nearest.pointedUV[0] <= sensor.u1 &&
                nearest.pointedUV[1] >= sensor.v0 && nearest.pointedUV[1] <= sensor.v1)
                return sensor;
        }
        return null;
    }
}
