package com.google.ar.core;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the ARCore SDK's Session (there is no ARCore device here). update() gives a Frame
 * of what the device reports at that moment. The device side is plain static state the host sets
 * as the phone would deliver it: the camera's tracking state and pose (OpenGL axes of the camera
 * sensor, which is mounted landscape with its top to the phone's left), the image intrinsics
 * {fx, fy, cx, cy, width, height} in pixels, and the planes found.
 */
public class Session {
    public static TrackingState cameraTracking = TrackingState.PAUSED;
    public static Pose cameraPose = new Pose(new float[3], new float[] {0, 0, 0, 1});
    public static float[] intrinsics;
    public static final List<Plane> planes = new ArrayList<Plane>();

    private boolean resumed;
    private int textureName;
    int quarterTurns, width, height;

    public Session(Context context) {
    }

    public void resume() {
        resumed = true;
    }

    public void pause() {
        resumed = false;
    }

    public void setCameraTextureName(int textureName) {
        this.textureName = textureName;
    }

    /** rotation is the display's Surface.ROTATION_* value. */
    public void setDisplayGeometry(int rotation, int width, int height) {
        // Quarter turns from the sensor image to the display: portrait (ROTATION_0) is one.
        quarterTurns = (5 - rotation) % 4;
        this.width = width;
        this.height = height;
    }

    public Frame update() {
        if (!resumed)
            throw new IllegalStateException("session paused");
        if (textureName == 0)
            throw new IllegalStateException("no camera texture name");
        return new Frame(new Camera(cameraTracking, cameraPose, intrinsics, quarterTurns));
    }

    public Collection<Plane> getAllTrackables(Class<Plane> type) {
        return new ArrayList<Plane>(planes);
    }
}
