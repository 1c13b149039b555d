package com.google.atap.tangoservice;

/**
 * Stand-in for the Tango SDK's TangoCoordinateFramePair: the pose of targetFrame in baseFrame.
 */
public class TangoCoordinateFramePair {
    public int baseFrame, targetFrame;

    public TangoCoordinateFramePair(int baseFrame, int targetFrame) {
        this.baseFrame = baseFrame;
        this.targetFrame = targetFrame;
    }
}
