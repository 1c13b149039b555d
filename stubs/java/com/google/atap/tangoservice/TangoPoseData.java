package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango SDK's TangoPoseData: the pose of targetFrame in baseFrame, translation in
 * metres and rotation as a quaternion (x, y, z, w). The colour camera frame looks along +Z with +Y
 * down the image.
 */
public class TangoPoseData {
    public static final int COORDINATE_FRAME_START_OF_SERVICE = 1;
    public static final int COORDINATE_FRAME_CAMERA_COLOR = 7;

    public static final int POSE_INITIALIZING = 0;
    public static final int POSE_VALID = 1;

    public int baseFrame, targetFrame, statusCode;
    public double timestamp;
    public double[] translation = new double[3];
    public double[] rotation = {0, 0, 0, 1};
}
