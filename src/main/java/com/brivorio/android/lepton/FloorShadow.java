package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * Soft shadow on the floor under the model. prepare() draws the model's silhouette, seen straight
 * from above, into a small texture (program 6); render() lays a floor quad under the model that
 * darkens where the silhouette is (program 7).
 */
public class FloorShadow {
    private static final int SIZE = 256;
    // Floor area around the model, in parts of its width and depth.
    private static final float MARGIN = 0.25f;
    private static final float DARKNESS = 0.5f;
    private static final int TEXTURE_UNIT = 4;

    private final int[] fbo = {0}, texture = {0};
    // Model space to the silhouette's clip space, and to its texture coordinates.
    private final float[] light = new float[16], lightTexture = new float[16];
    private final float[] quad = new float[20];
    private final float[] viewProjection = new float[16];
    private boolean parametersReady = false;

    /**
     * A new model: its floor is measured again.
     */
    public void reset() {
        parametersReady = false;
    }

    /**
     * From the floor extents of the model: an orthographic view from above (x to clip x, z to
     * clip y, height flattened to depth 0) and the floor quad at FLOOR_MIN_Y.
     */
    public void prepareFloorParameters() {
        if (parametersReady || Lepton.SCENE == null)
            return;

        float mx = Math.max((Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X) * MARGIN, 0.01f);
        float mz = Math.max((Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z) * MARGIN, 0.01f);
        float x0 = Lepton.FLOOR_MIN_X - mx, x1 = Lepton.FLOOR_MAX_X + mx;
        float z0 = Lepton.FLOOR_MIN_Z - mz, z1 = Lepton.FLOOR_MAX_Z + mz;
        float y = Lepton.FLOOR_MIN_Y;

        for (int i = 0; i < 16; i++)
            light[i] = 0;
        light[0] = 2 / (x1 - x0);
        light[12] = -(x1 + x0) / (x1 - x0);
        light[9] = 2 / (z1 - z0);
        light[13] = -(z1 + z0) / (z1 - z0);
        light[15] = 1;

        // Texture coordinates: x and y of clip * 0.5 + 0.5 (w is 1).
        System.arraycopy(light, 0, lightTexture, 0, 16);
        for (int c = 0; c < 4; c++)
            for (int r = 0; r < 2; r++)
                lightTexture[c * 4 + r] = (light[c * 4 + r] + light[c * 4 + 3]) * 0.5f;

        float[] corners = {x0, z0, x1, z0, x0, z1, x1, z1};
        for (int i = 0; i < 4; i++) {
            quad[i * 5] = corners[i * 2];
            quad[i * 5 + 1] = y;
            quad[i * 5 + 2] = corners[i * 2 + 1];
        }

        parametersReady = true;
    }

    public void prepare() {
        if (!parametersReady)
            return;

        if (fbo[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEXTURE_UNIT);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, SIZE, SIZE, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);

            GLES20.glGenFramebuffers(1, fbo, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        }

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glViewport(0, 0, SIZE, SIZE);
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        LeptonMaterial.enableCullFace(false);

        Shaders.useProgram(6);
        Lepton.SCENE.renderGeometry(light, false);

        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public void render() {
        if (texture[0] == 0 || Lepton.DETECT_HOTSPOTS)
            return;

        Shaders.useProgram(7);

        MatrUtil.multiply(viewProjection, Lepton.PROJECTION_MATRIX, Lepton.MODELVIEW_MATRIX);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, viewProjection);
        Uniforms.setUniformMatrix4x4(Uniforms.shadowTransformMatrix, lightTexture);
        Uniforms.setUniform1i(Uniforms.shadowMap, TEXTURE_UNIT);
        Uniforms.setUniform1f(Uniforms.shadowFadingAlpha, DARKNESS * LeptonRenderer.reflectionFadingAlpha * LeptonRenderer.zoomReflectionFade);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + TEXTURE_UNIT);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        // Blended over the floor (and its reflection) without hiding what is drawn later.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDepthMask(false);
        LeptonMaterial.enableCullFace(false);

        Shaders.drawQuad(quad);

        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
