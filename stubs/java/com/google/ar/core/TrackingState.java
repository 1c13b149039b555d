package com.google.ar.core;

/**
 * Stand-in for the ARCore SDK's TrackingState.
 */
public enum TrackingState {
    TRACKING, PAUSED, STOPPED
}
