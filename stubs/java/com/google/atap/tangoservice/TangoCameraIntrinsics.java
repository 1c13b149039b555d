package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango SDK's TangoCameraIntrinsics: image size in pixels, focal lengths and
 * principal point in pixels (rows counted down from the top of the image).
 */
public class TangoCameraIntrinsics {
    public static final int TANGO_CAMERA_COLOR = 0;

    public int width, height;
    public double fx, fy, cx, cy;
}
