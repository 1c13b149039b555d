package com.google.vr.sdk.base;

/**
 * Stand-in for the Google VR SDK's Viewport: the rectangle of one eye in the window.
 */
public class Viewport {
    public int x, y, width, height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
