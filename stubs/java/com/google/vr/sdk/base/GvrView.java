package com.google.vr.sdk.base;

import android.content.Context;
import android.widget.FrameLayout;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Stand-in for the Google VR SDK's GvrView (there is no headset here). It keeps the settings it is
 * given and, like the headset's frame loop, draws one frame as a left and a right eye through its
 * StereoRenderer when drawFrame() is called, between the frame's start and finish;
 * surfaceCreated() and surfaceChanged() hand on the surface events, and shutdown() (its
 * GvrActivity's destroy) ends the renderer.
 */
public class GvrView extends FrameLayout {

    public interface StereoRenderer {
        void onSurfaceCreated(EGLConfig config);

        void onSurfaceChanged(int width, int height);

        void onDrawEye(Eye eye);

        void onNewFrame(HeadTransform headTransform);

        void onFinishFrame(Viewport viewport);

        void onRendererShutdown();
    }

    private StereoRenderer renderer;
    private int width = 1, height = 1;
    private boolean asyncReprojection;

    public GvrView(Context context) {
        super(context);
    }

    public void setEGLConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil) {
    }

    public void setMultisampling(int samples) {
    }

    public void setDistortionCorrectionEnabled(boolean enabled) {
    }

    public void setRenderTargetScale(float scale) {
    }

    public void setNeckModelEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    /** Answers whether async reprojection is on; this stand-in has none. */
    public boolean setAsyncReprojectionEnabled(boolean enabled) {
        return asyncReprojection;
    }

    public void recenterHeadTracker() {
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    public void surfaceCreated() {
        renderer.onSurfaceCreated(null);
    }

    public void surfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        renderer.onSurfaceChanged(width, height);
    }

    public void drawFrame() {
        renderer.onNewFrame(new HeadTransform());
        renderer.onDrawEye(new Eye(Eye.Type.LEFT, width, height));
        renderer.onDrawEye(new Eye(Eye.Type.RIGHT, width, height));
        Viewport window = new Viewport();
        window.setViewport(0, 0, width, height);
        renderer.onFinishFrame(window);
    }

    public void shutdown() {
        renderer.onRendererShutdown();
    }
}
