package com.google.ar.core;

/**
 * Stand-in for the ARCore SDK's Plane: a detected surface. The host creates the planes the device
 * finds (Session.planes) and sets their tracking state.
 */
public class Plane {
    private final Pose centerPose;
    public TrackingState trackingState = TrackingState.TRACKING;

    public Plane(Pose centerPose) {
        this.centerPose = centerPose;
    }

    public TrackingState getTrackingState() {
        return trackingState;
    }

    public Pose getCenterPose() {
        return centerPose;
    }
}
