package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.Vector;

/**
 * A node of the scene tree. Lepton.SCENE is an unnamed root that holds the model's top objects.
 * Each object is placed under its parent and owns parts: runs of triangles of one material in the
 * model's common vertex buffer. modelTransform places the object in the model, worldTransform is
 * MODELVIEW_MATRIX * modelTransform (eye space) and projectionModelViewMatrix adds the projection.
 */
public class LeptonObject {
    /**
     * GL buffer names, indexed as LeptonRenderer.setGlobalBufferObject does. The model keeps all
     * its vertices in one of them, Lepton.COMMON_VERTEX_BUFFER_INDEX.
     */
    public static int[] vboID = new int[1];

    public String objID = "";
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

    static class Part {
        LeptonMaterial mat;
        int offset, length;                 // first vertex and vertex count in the common buffer
        float[] center = new float[3];      // of the part's bounding box
        float[] centroids = null;           // of each triangle, for translucent parts
    }

    private static final float AMBIENT = 0.45f, DIFFUSE = 0.55f;

    float sx = 1, sy = 1, sz = 1;
    LeptonObject parent = null;
    Vector<LeptonObject> childList = new Vector<LeptonObject>();
    LeptonObject[] children = new LeptonObject[0];
    ArrayList<Part> parts = new ArrayList<Part>();
    final float[] modelTransform = new float[16];
    // Bounding box of the object's own vertices, in its coordinates: min x, y, z, max x, y, z.
    float[] bbox = null;

    private static final float[] local = new float[16], temp = new float[16], reflectionView = new float[16];
    private static final float[] range = new float[2];

    LeptonObject() {
        MatrUtil.loadIdentity(modelTransform);
    }

    /**
     * object,id,parentId,tx,ty,tz,rotY,sx,sy,sz; tz and rotY are negated for the file's mirrored z
     * (LeptonModel).
     */
    LeptonObject(String[] f, LeptonObject parent) {
        this();
        objID = f[1];
        tx = Float.parseFloat(f[3]);
        ty = Float.parseFloat(f[4]);
        tz = -Float.parseFloat(f[5]);
        rotY = -Float.parseFloat(f[6]);
        sx = Float.parseFloat(f[7]);
        sy = Float.parseFloat(f[8]);
        sz = Float.parseFloat(f[9]);

        this.parent = parent;
        parent.childList.add(this);
    }

    Part addPart(LeptonMaterial mat, int offset) {
        Part p = new Part();
        p.mat = mat;
        p.offset = offset;
        parts.add(p);
        return p;
    }

    /**
     * Bounding boxes, part centres and, for translucent parts, triangle centroids, from the
     * vertices (8 floats each) before they go to the GPU.
     */
    void measure(float[] v) {
        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            if (p.length == 0)
                continue;

            float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

            for (int n = p.offset; n < p.offset + p.length; n++)
                for (int k = 0; k < 3; k++) {
                    b[k] = Math.min(b[k], v[n * 8 + k]);
                    b[k + 3] = Math.max(b[k + 3], v[n * 8 + k]);
                }

            for (int k = 0; k < 3; k++)
                p.center[k] = (b[k] + b[k + 3]) / 2;

            if (bbox == null)
                bbox = b;
            else for (int k = 0; k < 3; k++) {
                bbox[k] = Math.min(bbox[k], b[k]);
                bbox[k + 3] = Math.max(bbox[k + 3], b[k + 3]);
            }

            if (p.mat.isTranslucent()) {
                p.centroids = new float[p.length];

                for (int t = 0; t < p.length; t += 3)
                    for (int k = 0; k < 3; k++)
                        p.centroids[t + k] = (v[(p.offset + t) * 8 + k] + v[(p.offset + t + 1) * 8 + k] + v[(p.offset + t + 2) * 8 + k]) / 3;
            }
        }
    }

    Part partAt(int offset) {
        for (int i = 0; i < parts.size(); i++)
            if (parts.get(i).offset == offset)
                return parts.get(i);
        return null;
    }

    /**
     * Eye-space z of a point of this object; the camera looks towards -z.
     */
    float eyeZ(float x, float y, float z) {
        float[] m = worldTransform;
        return m[2] * x + m[6] * y + m[10] * z + m[14];
    }

    public void createChildrenArrays() {
        children = childList.toArray(new LeptonObject[childList.size()]);

        for (LeptonObject child : children)
            child.createChildrenArrays();
    }

    /**
     * Builds the transforms, scales and effective alphas of the tree from its local placements;
     * with view also the eye-space worldTransform. The whole scene fades with FADE_ALL_ALPHA.
     */
    void transform(boolean view) {
        float a = rotY * Lepton.DEG_TO_RAD, c = (float) Math.cos(a), s = (float) Math.sin(a);
        float[] m = local;

        // Translation * rotation about Y * scale, column-major.
        m[0] = c * sx;  m[1] = 0;  m[2] = -s * sx; m[3] = 0;
        m[4] = 0;       m[5] = sy; m[6] = 0;       m[7] = 0;
        m[8] = s * sz;  m[9] = 0;  m[10] = c * sz; m[11] = 0;
        m[12] = tx;     m[13] = ty; m[14] = tz;    m[15] = 1;

        if (parent == null) {
            System.arraycopy(m, 0, modelTransform, 0, 16);
            scaleX = sx; scaleY = sy; scaleZ = sz;
            effectiveAlpha = alpha * LeptonRenderer.FADE_ALL_ALPHA;
        } else {
            MatrUtil.multiply(modelTransform, parent.modelTransform, m);
            scaleX = parent.scaleX * sx; scaleY = parent.scaleY * sy; scaleZ = parent.scaleZ * sz;
            effectiveAlpha = alpha * parent.effectiveAlpha;
        }

        if (view)
            MatrUtil.multiply(worldTransform, Lepton.MODELVIEW_MATRIX, modelTransform);

        for (LeptonObject child : children)
            child.transform(view);
    }

    /**
     * minMaxZ also finds the scene's eye-space depth range, which the projection's planes need.
     */
    public void calculateAllTransforms(boolean minMaxZ) {
        transform(true);

        if (minMaxZ)
            calculateMinMaxZ();
    }

    /**
     * Lepton.GLOBAL_MIN_Z (farthest) and GLOBAL_MAX_Z (nearest) of the objects' boxes under the
     * current MODELVIEW_MATRIX.
     */
    public void calculateMinMaxZ() {
        range[0] = Float.MAX_VALUE;
        range[1] = -Float.MAX_VALUE;

        extent(Lepton.MODELVIEW_MATRIX, 2);

        if (range[0] <= range[1]) {
            Lepton.GLOBAL_MIN_Z = range[0];
            Lepton.GLOBAL_MAX_Z = range[1];
        }
    }

    /**
     * LeptonRenderer.GLOBAL_MIN_Y and GLOBAL_MAX_Y of the model as the scripts have placed it.
     */
    public static void getMinMaxY() {
        if (Lepton.SCENE == null)
            return;

        Lepton.SCENE.transform(false);

        range[0] = Float.MAX_VALUE;
        range[1] = -Float.MAX_VALUE;

        Lepton.SCENE.extent(null, 1);

        if (range[0] <= range[1]) {
            LeptonRenderer.GLOBAL_MIN_Y = range[0];
            LeptonRenderer.GLOBAL_MAX_Y = range[1];
        }
    }

    /**
     * Widens range by the boxes of this subtree along one row (1 y, 2 z) of view * modelTransform:
     * the box centre's coordinate plus the box's half extent along that row.
     */
    private void extent(float[] view, int row) {
        if (bbox != null) {
            float[] m = modelTransform;

            if (view != null) {
                MatrUtil.multiply(temp, view, modelTransform);
                m = temp;
            }

            float cx = (bbox[0] + bbox[3]) / 2, cy = (bbox[1] + bbox[4]) / 2, cz = (bbox[2] + bbox[5]) / 2;
            float c = m[row] * cx + m[4 + row] * cy + m[8 + row] * cz + m[12 + row];
            float e = Math.abs(m[row]) * (bbox[3] - cx) + Math.abs(m[4 + row]) * (bbox[4] - cy) + Math.abs(m[8 + row]) * (bbox[5] - cz);

            range[0] = Math.min(range[0], c - e);
            range[1] = Math.max(range[1], c + e);
        }

        for (LeptonObject child : children)
            child.extent(view, row);
    }

    /**
     * Floor reflection pass, with program 8 active: opaque parts of fully visible objects,
     * mirrored in the floor plane. Not drawn into the picking frame.
     */
    public void render() {
        if (Lepton.DETECT_HOTSPOTS)
            return;

        if (parent == null) {
            LeptonRenderer.setGlobalBufferObject(Lepton.COMMON_VERTEX_BUFFER_INDEX, true);

            // Mirror y about the floor: y' = 2 * FLOOR_MIN_Y - y.
            MatrUtil.loadIdentity(temp);
            temp[5] = -1;
            temp[13] = 2 * Lepton.FLOOR_MIN_Y;
            MatrUtil.multiply(reflectionView, Lepton.MODELVIEW_MATRIX, temp);
            MatrUtil.multiply(reflectionView, Lepton.PROJECTION_MATRIX, reflectionView);

            if (Gradient.IS_SET)
                setScreenScale();

            LeptonMaterial.enableCullFace(true);
        }

        if (effectiveAlpha >= 1)
            drawOpaque(reflectionView, modelTransform, true);

        for (LeptonObject child : children)
            child.render();
    }

    /**
     * The opaque parts with viewProj * modelTransform as uniform 0 and second (if any) as uniform
     * 1; with materials as reflections.
     */
    private void drawOpaque(float[] viewProj, float[] second, boolean materials) {
        boolean set = false;

        for (int i = 0; i < parts.size(); i++) {
            Part p = parts.get(i);
            if (p.mat.isTranslucent())
                continue;

            if (!set) {
                MatrUtil.multiply(temp, viewProj, modelTransform);
                Uniforms.setUniformMatrix4x4(0, temp);
                if (second != null)
                    Uniforms.setUniformMatrix4x4(1, second);
                set = true;
            }

            if (materials) {
                p.mat.apply(1, true);
                Lepton.REFL_TRI_COUNT += p.length / 3;
            }
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, p.offset, p.length);
        }
    }

    /**
     * Main pass, with the transforms of this frame. Opaque parts are drawn; parts of translucent
     * materials are queued with addAlphaBatch, opaque parts of fading objects with addFadingBatch.
     * While Lepton.DETECT_HOTSPOTS is set every visible part is drawn in its object's index colour.
     */
    public void renderScene() {
        if (parent == null) {
            Shaders.useProgram(0);
            LeptonRenderer.setGlobalBufferObject(Lepton.COMMON_VERTEX_BUFFER_INDEX, true);

            Uniforms.setUniform1i(Uniforms.blendUniform, 0);
            Uniforms.setUniform1f(Uniforms.ambient, AMBIENT);
            Uniforms.setUniform1f(Uniforms.diffuse, DIFFUSE);

            if (Gradient.IS_SET)
                setScreenScale();
        }

        MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);

        if (!Lepton.DETECT_HOTSPOTS && (!VR.ACTIVE || VR.stereoPass == 0))
            trackHotspots();

        if (effectiveAlpha > 0 && parts.size() > 0) {
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);

            if (Lepton.DETECT_HOTSPOTS)
                setObjectColor(objIndex);

            for (int i = 0; i < parts.size(); i++) {
                Part p = parts.get(i);
                boolean translucent = p.mat.isTranslucent();

                if (Lepton.DETECT_HOTSPOTS) {
                    // Translucent parts hide the hotspots behind them unless the page allows those.
                    if (!translucent || !LeptonRenderer.ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT)
                        draw(p);
                } else if (translucent) {
                    // In a model flagged ehl, the parts of textures with alpha are its EHL layers,
                    // drawn before the sorted ones.
                    boolean ehl = Lepton.MODEL.hasEHL && p.mat.textureHasAlpha;

                    if (!Lepton.RENDER_OPAQUE_ONLY && (!ehl || Lepton.RENDER_EHL))
                        LeptonRenderer.addAlphaBatch(this, p.mat, p.offset, p.length, effectiveAlpha, ehl, true, true);
                } else if (effectiveAlpha < 1)
                    LeptonRenderer.addFadingBatch(this, p.mat, p.offset, p.length, effectiveAlpha, false, true, true);
                else if (!Lepton.RENDER_ALPHA_ONLY) {
                    p.mat.apply(1, false);
                    draw(p);
                }
            }
        }

        for (LeptonObject child : children)
            child.renderScene();
    }

    private void draw(Part p) {
        LeptonMaterial.enableCullFace(true);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, p.offset, p.length);

        Lepton.TRI_COUNT += p.length / 3;
        Lepton.BATCH_COUNT++;
    }

    /**
     * Pixel size for the screen-space gradient lookups of the main and reflection programs.
     */
    private static void setScreenScale() {
        Uniforms.setUniform1f(Uniforms.du, 1f / LeptonRenderer.framebufferWidth);
        Uniforms.setUniform1f(Uniforms.dv, 1f / (LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT));
    }

    /**
     * Appends "id,x,y," for the hotspots tracked on this object, and for Lepton.TRACK_HOTSPOT when
     * it is on this object, so LeptonRenderer fires them as a trackHotspots event.
     */
    private void trackHotspots() {
        if (trackedHotspots != null && LeptonRenderer.trackedHotspotsList != null)
            for (int i = 0; i < trackedHotspots.size(); i++)
                appendTracked(trackedHotspots.elementAt(i));

        LeptonHotspot h = Lepton.TRACK_HOTSPOT;

        if (h != null && objID.equals(h.objectID)) {
            if (LeptonRenderer.trackedHotspotsList == null)
                LeptonRenderer.trackedHotspotsList = new StringBuilder(64);

            appendTracked(h);
        }
    }

    private void appendTracked(LeptonHotspot h) {
        ScreenCoords s = screenCoords(h.x, h.y, h.z);

        LeptonRenderer.trackedHotspotsList.append(h.hotspotID).append(',').append(s.x).append(',').append(s.y).append(',');
    }

    public void renderBatch(LeptonRenderer.AlphaBatch batch, boolean materials) {
        drawBatch(batch, materials, -1);
    }

    /**
     * Draws a queued batch; without materials only its geometry (the colour stays as set). From
     * element on, a batch is drawn in the order of the bound element array, as LeptonAlphaSort
     * sorted its triangles.
     */
    void drawBatch(LeptonRenderer.AlphaBatch batch, boolean materials, int element) {
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);

        if (materials)
            batch.mat.apply(batch.effectiveAlpha, false);

        LeptonMaterial.enableCullFace(batch.culled);

        if (element >= 0)
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, batch.length, GLES20.GL_UNSIGNED_INT, element * 4);
        else
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, batch.offset, batch.length);

        Lepton.ALPHA_TRI_COUNT += batch.length / 3;
    }

    /**
     * Geometry only, for the shadow map and the depth map: opaque parts of visible objects with
     * viewProj * modelTransform, and with modelView also the eye-space transform.
     */
    void renderGeometry(float[] viewProj, boolean modelView) {
        if (parent == null)
            LeptonRenderer.setGlobalBufferObject(Lepton.COMMON_VERTEX_BUFFER_INDEX, true);

        if (effectiveAlpha > 0)
            drawOpaque(viewProj, modelView ? worldTransform : null, false);

        for (LeptonObject child : children)
            child.renderGeometry(viewProj, modelView);
    }

    /**
     * Pixel position of a point of this object: x from the left, y from the top of the
     * framebuffer, so that framebufferHeight - y - 1 is its GL row. The 3D view is the viewport
     * below the toolbar. A point behind the camera gives (-1, -1).
     */
    public ScreenCoords screenCoords(float x, float y, float z) {
        float[] m = worldTransform, p = Lepton.PROJECTION_MATRIX;
        ScreenCoords s = new ScreenCoords();

        float ex = m[0] * x + m[4] * y + m[8] * z + m[12];
        float ey = m[1] * x + m[5] * y + m[9] * z + m[13];
        float ez = m[2] * x + m[6] * y + m[10] * z + m[14];

        float cx = p[0] * ex + p[4] * ey + p[8] * ez + p[12];
        float cy = p[1] * ex + p[5] * ey + p[9] * ez + p[13];
        float cw = p[3] * ex + p[7] * ey + p[11] * ez + p[15];

        if (cw <= 0) {
            s.x = s.y = -1;
            return s;
        }

        int viewHeight = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT;

        s.x = (int) Math.floor((cx / cw + 1) * 0.5f * LeptonRenderer.framebufferWidth);
        s.y = LeptonRenderer.framebufferHeight - 1 - (int) Math.floor((cy / cw + 1) * 0.5f * viewHeight);

        return s;
    }

    /**
     * Writes index as the colour that LeptonHotspot.numberFromColor reads back. With the FBO the
     * index is the alpha byte. Without it, 3 bits a channel at multiples of 32, so they survive a
     * 16-bit framebuffer: GL red holds bits 6-8, green 3-5, blue 0-2 (read back as an int pixel
     * 0xAABBGGRR, blue sits in bits 16-23). blend 2 has the main program write it unchanged.
     */
    public static void setObjectColor(int index) {
        if (LeptonHotspot.USE_FBO)
            Uniforms.setUniform4f(Uniforms.color, 0, 0, 0, index / 255f);
        else
            Uniforms.setUniform4f(Uniforms.color, ((index >> 6) & 7) * 32 / 255f, ((index >> 3) & 7) * 32 / 255f, (index & 7) * 32 / 255f, 1);

        Uniforms.setUniform1i(Uniforms.blendUniform, 2);
    }
}
