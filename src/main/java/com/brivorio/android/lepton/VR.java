/*
 * Creates and configures the GvrView used for stereo rendering, and holds static switches read
 * elsewhere. The constructor stores itself in thisVR, builds the view from the given context and
 * applies initializeGvrView(), which attaches a StereoRenderer. setViewport() takes the GL
 * viewport from StereoRenderer's current eye while VR is active.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.opengl.GLES20;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.base.Viewport;

public class VR {
    public static VR thisVR;
    private  GvrView gvrView;
    private static boolean INTERPOLATE_MOTION = false;
    public static boolean AUTO_RECENTER = false;
    public static boolean PRODUCT_TOUR_MODE = true;
    public static boolean ENHANCE_STEREO = false;
    public static float STEREO_ENHANCEMENT = 20f;
    public static boolean PRODUCT_MODE = false;

    private  Context context;
    private static String TAG = "VR";
    public static boolean ACTIVE = false;
    public static boolean FINISHED = false;
    public static boolean REQUEST_VR_SWAP_TO = false;
    public static boolean REQUEST_VR_SWAP_BACK = false;
    /**
     * When set, Uniforms.getUniformLocations() re-queries locations even for an unchanged program
     * id.
     */
    public static boolean RELOAD_SHADERS = false;
    public static int stereoPass = -1; //-1 = no eye, 0 = left eye, 1 = right eye
    public static boolean shadersLoaded = false;

    public VR(Context c) {
        context = c;
        thisVR = this;

        gvrView = new GvrView(context);
        initializeGvrView();

    }

    public GvrView getGvrView() {
        return gvrView;
    }

    public void initializeGvrView() {
        // Requests 8 bits each for RGBA, a 24-bit depth buffer and an 8-bit stencil buffer.
        gvrView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);

        gvrView.setMultisampling(2);
        gvrView.setDistortionCorrectionEnabled(true);
        gvrView.setRenderTargetScale(1.0f);
        gvrView.setNeckModelEnabled(false);

        gvrView.setRenderer(new StereoRenderer());
        gvrView.setTransitionViewEnabled(true);

        if(gvrView.setAsyncReprojectionEnabled(true)) {
            // Async reprojection decouples the app framerate from the display framerate,
            // allowing immersive interaction even at the throttled clockrates set by
            // sustained performance mode.
            AndroidCompat.setSustainedPerformanceMode(VR_Activity.activity,true);

        }
    }

    /**
     * Does nothing outside VR or before StereoRenderer has an eye, leaving the previous viewport
     * in place.
     */
    public static void setViewport() {
        if (VR.ACTIVE && StereoRenderer.eye != null) {
            Viewport vp = StereoRenderer.eye.getViewport();
            GLES20.glViewport(vp.x, vp.y, vp.width, vp.height);
        }
    }
    private static float[] temp = new float[16];
    public static float []  EYE_TRANSFORM_MATRIX = new float [16];

    public static boolean LORES_TEXTURES = false;

}
