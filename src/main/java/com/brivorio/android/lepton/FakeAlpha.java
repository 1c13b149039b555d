package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Textures are often saved with an alpha channel they do not use. A material whose texture is
 * opaque everywhere is drawn as opaque, so it is neither sorted nor blended.
 */
public class FakeAlpha {
    private static String TAG = "Lepton";

    /**
     * Runs after a model is loaded; the materials' decoded images are let go afterwards.
     */
    public static void detectFakeAlpha() {
        for (LeptonMaterial m : Lepton.MODEL.materials.values()) {
            if (m.bitmap == null)
                continue;

            if (m.textureHasAlpha && isOpaque(m.bitmap)) {
                m.textureHasAlpha = false;
                Log.d(TAG, "Texture " + m.textureFile + " of material " + m.id + " has fake alpha: drawn as opaque");
            }

            m.bitmap.recycle();
            m.bitmap = null;
        }
    }

    private static boolean isOpaque(Bitmap bitmap) {
        int w = bitmap.getWidth();
        int[] row = new int[w];

        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(row, 0, w, 0, y, w, 1);

            for (int x = 0; x < w; x++)
                if ((row[x] >>> 24) != 0xFF)
                    return false;
        }
        return true;
    }
}
