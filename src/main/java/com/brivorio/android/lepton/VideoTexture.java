package com.brivorio.android.lepton;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES20;

import java.util.Vector;

/**
 * A video played onto a GL texture (program 5). All of them pause and resume with the app and are
 * released when the model is unloaded.
 */
public class VideoTexture {

    static Vector<VideoTexture> videos = new Vector<VideoTexture>();

    MediaPlayer player;
    SurfaceTexture surfaceTexture;
    int[] textureID = {0};
    private boolean pausedByApp = false;

    public static synchronized void pauseAll() {
        for (VideoTexture v : videos)
            if (v.player.isPlaying()) {
                v.player.pause();
                v.pausedByApp = true;
            }
    }

    public static synchronized void resumeAll() {
        for (VideoTexture v : videos)
            if (v.pausedByApp) {
                v.player.start();
                v.pausedByApp = false;
            }
    }

    /** Called on the GL thread, which owns the textures. */
    public static synchronized void releaseAll() {
        for (VideoTexture v : videos) {
            v.player.release();
            if (v.surfaceTexture != null)
                v.surfaceTexture.release();
            GLES20.glDeleteTextures(1, v.textureID, 0);
        }
        videos.clear();
    }
}
