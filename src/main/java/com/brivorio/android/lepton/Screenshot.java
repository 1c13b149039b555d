package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Saves the current frame as a PNG in the app's Pictures folder (its files folder when there is no
 * external storage) and plays the shutter sound.
 */
public class Screenshot {
    private static String TAG = "Lepton";

    public static void capture(int index) {
        LeptonHotspot.readPixelBuffer();

        int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
        int[] pixels = LeptonRenderer.PIXEL_BUFFER, argb = new int[w * h];

        // GL gives RGBA bytes (int 0xAABBGGRR) from the bottom row up; a Bitmap wants opaque
        // 0xAARRGGBB from the top.
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int p = pixels[(h - 1 - y) * w + x];
                argb[y * w + x] = 0xFF000000 | (p & 0x0000FF00) | ((p & 0xFF) << 16) | ((p >> 16) & 0xFF);
            }

        Bitmap bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888);

        File dir = Lepton.context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null)
            dir = Lepton.context.getFilesDir();

        File file = new File(dir, "screenshot_" + System.currentTimeMillis() + "_" + index + ".png");

        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            Log.d(TAG, "Screenshot saved in " + file.getAbsolutePath());
        } catch (IOException e) {
            Log.e(TAG, "Screenshot cannot be saved in " + file.getAbsolutePath() + ": " + e);
        }

        bitmap.recycle();

        Lepton.shootSound();
    }
}
