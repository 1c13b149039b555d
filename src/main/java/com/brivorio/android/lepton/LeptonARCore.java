package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * AR with ARCore. After activate() (from the page), update() on the GL thread, once a frame,
 * creates and resumes the session and takes the camera's state. While the camera does not track,
 * the session is initialising and only the camera image is drawn. Once a surface is found, the
 * model is placed at its centre (isPositioned): the projection and the view then come from the
 * ARCore camera, and the model is scaled to metres. The camera image is drawn behind the model.
 *
 * deactivate(true, ...) on pause pauses the session and keeps it activated: the next update()
 * resumes it. As with Tango, the floor reflection is off while AR is on: activate() keeps the
 * page's choice, and deactivate(false, true) gives it back when AR ends.
 */
public class LeptonARCore {
    private static final String TAG = "Lepton";

    // Display (u, v) of the screen corners (-1,-1), (1,-1), (-1,1), (1,1), v down
    private static final float[] DISPLAY_UV = {0, 1, 1, 1, 0, 0, 1, 0};

    private volatile Session session;
    private volatile boolean activated, resumed;
    private boolean savedReflection;
    private int rotation, width, height;
    private int textureId;
    private volatile Frame frame;
    private volatile Camera camera;
    private volatile Pose placement;

    private final float[] view = new float[16], placementMatrix = new float[16], uv = new float[8];
    private final FloatBuffer uvIn = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer uvOut = ByteBuffer.allocateDirect(8 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public boolean isSupported() {
        return ArCoreApk.getInstance().checkAvailability(Lepton.activity).isSupported();
    }

    public void activate() {
        if (!activated) {
            savedReflection = Lepton.REFLECTION_ENABLED;
            Lepton.REFLECTION_ENABLED = false;
        }
        activated = true;
        Log.d(TAG, "ARCore activated");
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isInitializing() {
        Camera c = camera;
        return activated && (c == null || c.getTrackingState() != TrackingState.TRACKING);
    }

    public boolean isPositioned() {
        return activated && placement != null;
    }

    /** GL thread, from onSurfaceChanged. */
    public void setDisplayGeometry(int width, int height) {
        rotation = Lepton.activity.getWindowManager().getDefaultDisplay().getRotation();
        this.width = width;
        this.height = height;
        if (session != null)
            session.setDisplayGeometry(rotation, width, height);
    }

    /** GL thread, once a frame while activated. */
    public void update() {
        if (session == null) {
            session = new Session(Lepton.activity);
            int[] id = new int[1];
            GLES20.glGenTextures(1, id, 0);
            textureId = id[0];
            session.setCameraTextureName(textureId);
            session.setDisplayGeometry(rotation, width, height);
        }
        if (!resumed) {
            session.resume();
            resumed = true;
        }

        frame = session.update();
        camera = frame.getCamera();

        if (placement == null && camera.getTrackingState() == TrackingState.TRACKING)
            for (Plane p : session.getAllTrackables(Plane.class))
                if (p.getTrackingState() == TrackingState.TRACKING) {
                    placement = p.getCenterPose();
                    Log.d(TAG, "ARCore model placed on a surface");
                    break;
                }
    }

    /**
     * At clear time (background false) the image is drawn over the whole screen only while
     * initialising, as no model is drawn then; otherwise it is drawn after the model (background
     * true), behind it.
     */
    public void renderTexture(boolean background) {
        Frame f = frame;
        if (f == null || background == isInitializing())
            return;

        uvIn.clear();
        uvIn.put(DISPLAY_UV).flip();
        uvOut.clear();
        f.transformDisplayUvCoords(uvIn, uvOut);
        uvOut.flip();
        uvOut.get(uv);

        LeptonTango2.drawCameraImage(textureId, uv, background);
    }

    public void getPerspectiveProjection(float[] projection, float znear, float zfar) {
        camera.getProjectionMatrix(projection, 0, znear, zfar);
    }

    public void getModelViewMatrix(float[] modelView) {
        camera.getViewMatrix(view, 0);
        placement.toMatrix(placementMatrix, 0);
        MatrUtil.multiply(modelView, view, placementMatrix);

        // model units (MODEL.mm millimetres each) to metres
        float s = Lepton.MODEL.mm / 1000f;
        MatrUtil.scaleApply(modelView, s, s, s);
    }

    public void deactivate(boolean pause, boolean restoreReflection) {
        if (session != null && resumed)
            session.pause();
        resumed = false;

        if (!pause) {
            if (activated && restoreReflection)
                Lepton.REFLECTION_ENABLED = savedReflection;
            activated = false;
            placement = null;
            camera = null;
            frame = null;
        }
        Log.d(TAG, "ARCore deactivated, pause=" + pause);
    }
}
