package com.brivorio.android.lepton;

import android.opengl.GLES20;

/**
 * Depth map for measuring: the opaque scene drawn with program 1 into the offscreen framebuffer,
 * each pixel holding its eye distance between the scene's nearest (-GLOBAL_MAX_Z) and farthest
 * (-GLOBAL_MIN_Z) points (24 bits over RGB with ACCU_MEASURE, white where nothing is). The map is
 * read into LeptonRenderer.PIXEL_BUFFER, bottom row first.
 */
public class DepthMap {

    private static final float[] viewProjection = new float[16];

    public static void renderDepthForMeasure() {
        if (Lepton.SCENE == null)
            return;

        LeptonHotspot.setFBO();

        GLES20.glViewport(0, 0, LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT);
        GLES20.glClearColor(1, 1, 1, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDepthMask(true);

        Shaders.useProgram(1);
        Uniforms.setUniform1f(Uniforms.minZ, -Lepton.GLOBAL_MAX_Z);
        Uniforms.setUniform1f(Uniforms.maxZ, -Lepton.GLOBAL_MIN_Z);

        LeptonMaterial.enableCullFace(true);
        MatrUtil.multiply(viewProjection, Lepton.PROJECTION_MATRIX, Lepton.MODELVIEW_MATRIX);
        Lepton.SCENE.renderGeometry(viewProjection, true);

        LeptonHotspot.readPixelBuffer();
        LeptonHotspot.resetFBO();
    }
}
