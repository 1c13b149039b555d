package com.google.vr.sdk.base;

/**
 * Stand-in for the Google VR SDK's HeadTransform: the head's pose for one frame, handed to
 * GvrView.StereoRenderer.onNewFrame. Nothing here reads it, so it has no members.
 */
public class HeadTransform {
}
