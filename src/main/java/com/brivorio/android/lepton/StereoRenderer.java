package com.brivorio.android.lepton;

import android.util.Log;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.HeadTransform;
import com.google.vr.sdk.base.Viewport;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * The renderer VR hands its GvrView. Each eye is drawn by LeptonRenderer.onDrawFrame(null), the
 * null GL marking the VR context; eye, VR.stereoPass and VR.EYE_TRANSFORM_MATRIX tell it which eye.
 */
public class StereoRenderer implements GvrView.StereoRenderer {

    private static String TAG = "Lepton";

    public static Eye eye;

    /**
     * A new surface is a new GL context, so the programs are loaded again. When the switch came
     * from 2D the model was unloaded there, and it is loaded again here, in the VR context, by the
     * next frame.
     */
    public void onSurfaceCreated(EGLConfig config) {
        Log.w(TAG, "StereoRenderer.onSurfaceCreated REQUEST_VR_SWAP_TO=" + VR.REQUEST_VR_SWAP_TO);

        Shaders.loadPrograms();

        if (VR.REQUEST_VR_SWAP_TO) {
            VR.REQUEST_VR_SWAP_TO = false;
            LeptonRenderer.MODEL_TO_LOAD = LeptonRenderer.MODEL_LOADED;
        }
    }

    /**
     * Each eye's viewport comes from its Eye (VR.setViewport), so the surface size is not kept.
     */
    public void onSurfaceChanged(int width, int height) {
        Log.w(TAG, "StereoRenderer.onSurfaceChanged " + width + "x" + height);
    }

    /**
     * Nothing is drawn once VR is left (VR.ACTIVE false): the model to load again then belongs to
     * the 2D context. The eye view is in metres; its translation becomes model units.
     */
    public void onDrawEye(Eye e) {
        if (!VR.ACTIVE) return;

        eye = e;
        VR.stereoPass = (e.getType() == Eye.Type.LEFT) ? 0 : 1;

        System.arraycopy(e.getEyeView(), 0, VR.EYE_TRANSFORM_MATRIX, 0, 16);

        if (Lepton.MODEL != null)
            for (int i = 12; i < 15; i++)
                VR.EYE_TRANSFORM_MATRIX[i] *= 1000f / Lepton.MODEL.mm;

        Lepton.renderer.onDrawFrame(null);
    }

    public void onNewFrame(HeadTransform headTransform) {
        // Nothing to do: the head pose comes with each eye's view in onDrawEye.
    }

    public void onFinishFrame(Viewport viewport) {
        // Nothing to do: each eye is drawn whole in onDrawEye.
    }

    public void onRendererShutdown() {
        // Nothing to do: VR_Activity.onDestroy lets go of the VR context's buffer ids.
    }
}
