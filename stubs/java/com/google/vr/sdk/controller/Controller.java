package com.google.vr.sdk.controller;

import android.graphics.PointF;

/**
 * Stand-in for the Google VR SDK's Daydream Controller (there is no controller here). Its public
 * fields are the controller's state; whoever plays the controller sets them and calls
 * deliverUpdate(), which tells the listener as the SDK does on each new state.
 */
public class Controller {

    public static abstract class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onUpdate() {
        }
    }

    public final Orientation orientation = new Orientation();
    public final PointF touch = new PointF();
    public long timestamp;
    public boolean isTouching;
    public boolean clickButtonState;
    public boolean appButtonState;
    public boolean homeButtonState;
    public boolean volumeDownButtonState;
    public boolean volumeUpButtonState;

    private EventListener listener;
    boolean started;

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** Takes the newest state: the time it was read. */
    public void update() {
        timestamp = System.nanoTime();
    }

    public void deliverUpdate() {
        if (started && listener != null)
            listener.onUpdate();
    }
}
