package com.google.atap.tangoservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.List;

/**
 * Stand-in for the Tango SDK's Tango, the connection to the Tango service (there is no Tango device
 * here). Binding answers later on the main looper, as the service does. The device side is plain
 * state the host sets as the device would deliver it: the colour camera's intrinsics
 * (setCameraIntrinsics), and poses and camera frames (deliverPose, deliverFrame), which reach the
 * listener of the connected session for the frame pairs it asked for.
 */
public class Tango {

    public interface OnTangoUpdateListener {
        void onPoseAvailable(TangoPoseData pose);

        void onFrameAvailable(int cameraId);
    }

    private static TangoCameraIntrinsics deviceIntrinsics;
    private static Tango connected;
    private static double frameTimestamp;

    private TangoConfig config;
    private List<TangoCoordinateFramePair> framePairs;
    private OnTangoUpdateListener listener;
    private int textureId;

    public Tango(Context context, Runnable onServiceBound) {
        new Handler(Looper.getMainLooper()).post(onServiceBound);
    }

    public TangoConfig getConfig(int configType) {
        return new TangoConfig();
    }

    public synchronized void connect(TangoConfig config) {
        if (connected != null)
            throw new IllegalStateException("Tango is already connected");
        this.config = config;
        connected = this;
    }

    public synchronized void disconnect() {
        if (connected == this)
            connected = null;
        listener = null;
        textureId = 0;
    }

    public void connectListener(List<TangoCoordinateFramePair> framePairs, OnTangoUpdateListener listener) {
        this.framePairs = framePairs;
        this.listener = listener;
    }

    public TangoCameraIntrinsics getCameraIntrinsics(int cameraId) {
        return deviceIntrinsics;
    }

    public void connectTextureId(int cameraId, int textureId) {
        if (connected != this || !config.getBoolean(TangoConfig.KEY_BOOLEAN_COLORCAMERA))
            throw new IllegalStateException("colour camera not connected");
        this.textureId = textureId;
    }

    /** Latches the latest camera frame into the connected texture; returns its timestamp. */
    public double updateTexture(int cameraId) {
        if (textureId == 0)
            throw new IllegalStateException("no texture connected");
        return frameTimestamp;
    }

    // Host side: the device

    public static void setCameraIntrinsics(TangoCameraIntrinsics intrinsics) {
        deviceIntrinsics = intrinsics;
    }

    /** Returns whether a connected session asked for this frame pair and took the pose. */
    public static boolean deliverPose(TangoPoseData pose) {
        OnTangoUpdateListener l = connected == null ? null : connected.listener;
        if (l == null)
            return false;
        for (TangoCoordinateFramePair p : connected.framePairs)
            if (p.baseFrame == pose.baseFrame && p.targetFrame == pose.targetFrame) {
                l.onPoseAvailable(pose);
                return true;
            }
        return false;
    }

    public static void deliverFrame(int cameraId, double timestamp) {
        frameTimestamp = timestamp;
        OnTangoUpdateListener l = connected == null ? null : connected.listener;
        if (l != null)
            l.onFrameAvailable(cameraId);
    }
}
