package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

/**
 * A material record of the model file: material,id,r,g,b,alpha,texture. The texture is an image
 * file of the content, uploaded on texture unit 0 when the material is read (on the GL thread).
 */
public class LeptonMaterial {
    private static String TAG = "Lepton";

    String id;
    float r, g, b, alpha;
    String textureFile = null;
    int[] textureID = {0};
    // The texture has an alpha channel, so the material is drawn as translucent. FakeAlpha clears
    // it for textures that are opaque everywhere.
    boolean textureHasAlpha = false;
    // Kept for FakeAlpha until it has looked at the pixels.
    Bitmap bitmap = null;

    LeptonMaterial(String[] flds) {
        id = flds[1];
        r = Float.parseFloat(flds[2]);
        g = Float.parseFloat(flds[3]);
        b = Float.parseFloat(flds[4]);
        alpha = Float.parseFloat(flds[5]);

        if (flds.length > 6 && flds[6].length() > 0)
            loadTexture(flds[6]);
    }

    boolean isTranslucent() {
        return alpha < 1 || textureHasAlpha;
    }

    /**
     * A texture that cannot be read leaves the material untextured; the model still loads.
     */
    private void loadTexture(String name) {
        byte[] data = ContentManagerQS.loadFileBytes(name);
        Bitmap bm = data == null ? null : BitmapFactory.decodeByteArray(data, 0, data.length);

        if (bm == null) {
            Log.w(TAG, "Texture " + name + " of material " + id + " cannot be read");
            return;
        }

        textureFile = name;
        textureHasAlpha = bm.hasAlpha();
        bitmap = bm;

        GLES20.glGenTextures(1, textureID, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bm, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    /**
     * Sets the material's uniforms on the active program. The main pass gets the colour
     * premultiplied by alpha, as the ONE / ONE_MINUS_SRC_ALPHA blending expects; the reflection
     * pass mixes an opaque colour with the background itself.
     */
    void apply(float effectiveAlpha, boolean reflection) {
        if (reflection)
            Uniforms.setUniform4f(Uniforms.color, r, g, b, 1);
        else {
            float a = alpha * effectiveAlpha;

            Uniforms.setUniform4f(Uniforms.color, r * a, g * a, b * a, a);
            Uniforms.setUniform1i(Uniforms.isLit, 1);
        }

        Uniforms.setUniform1i(Uniforms.isTextured, textureID[0] != 0 ? 1 : 0);

        if (textureID[0] != 0) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureID[0]);
            Uniforms.setUniform1i(Uniforms.tex, 0);
        }
    }

    void release() {
        if (textureID[0] != 0)
            GLES20.glDeleteTextures(1, textureID, 0);
        textureID[0] = 0;
        bitmap = null;
    }

    public static void enableCullFace(boolean enable) {
        if (enable != Lepton.isCullFaceEnabled) {
            if (enable)
                GLES20.glEnable(GLES20.GL_CULL_FACE);
            else
                GLES20.glDisable(GLES20.GL_CULL_FACE);

            Lepton.isCullFaceEnabled = enable;
        }
    }
}
