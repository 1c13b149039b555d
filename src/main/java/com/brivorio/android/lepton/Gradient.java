package com.brivorio.android.lepton;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * Background gradient, drawn by LeptonRenderer.clear() instead of the clear colour: a 1x2 texture
 * (bottom and top colour) on unit 6, linearly filtered over a full-viewport quad with program 4.
 * The reflection and fog read the same texture. An animation moves the colours to their targets
 * over ANIMATION_TIME seconds.
 */
public class Gradient {
    public static boolean IS_SET = false;
    public static boolean animationInProgress = false;

    private static final float ANIMATION_TIME = 1;

    // Bottom then top colour, RGBA each.
    private static final float[] colors = {0.75f, 0.75f, 0.75f, 1, 1, 1, 1, 1};
    private static final float[] from = colors.clone(), to = colors.clone();
    private static double animationStart = -1;

    private static final int[] texture = {0};
    private static boolean dirty = true;

    // Clip-space quad; v runs over the texel centres, so the whole height is the gradient.
    private static final float[] QUAD = {
            -1, -1, 0, 0.5f, 0.25f,
             1, -1, 0, 0.5f, 0.25f,
            -1,  1, 0, 0.5f, 0.75f,
             1,  1, 0, 0.5f, 0.75f};

    private static final float[] identity = new float[16];

    public static void render() {
        if (texture[0] == 0) {
            GLES20.glGenTextures(1, texture, 0);
            dirty = true;
        }

        GLES20.glActiveTexture(GLES20.GL_TEXTURE6);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);

        if (dirty) {
            ByteBuffer pixels = ByteBuffer.allocateDirect(8);
            for (float c : colors)
                pixels.put((byte) (int) (c * 255 + 0.5f));
            pixels.position(0);

            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, 1, 2, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            dirty = false;
        }

        Shaders.useProgram(4);
        MatrUtil.loadIdentity(identity);
        Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, identity);
        Uniforms.setUniform1i(Uniforms.textureTex, 6);

        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);
        LeptonMaterial.enableCullFace(false);

        Shaders.drawQuad(QUAD);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }

    /**
     * Frees the texture of this GL context; the next render makes it again.
     */
    public static void release() {
        if (texture[0] != 0)
            GLES20.glDeleteTextures(1, texture, 0);
        texture[0] = 0;
    }

    public static void setAnimatedGradient() {
        if (animationStart < 0) {
            animationStart = Lepton.getTime();
            System.arraycopy(colors, 0, from, 0, 8);
        }

        float t = (float) Math.min(1, (Lepton.getTime() - animationStart) / ANIMATION_TIME);

        for (int i = 0; i < 8; i++)
            colors[i] = from[i] + (to[i] - from[i]) * t;
        dirty = true;

        if (t >= 1) {
            animationInProgress = false;
            animationStart = -1;
        }
    }
}
