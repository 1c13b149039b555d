package com.google.vr.sdk.controller;

import android.content.Context;

/**
 * Stand-in for the Google VR SDK's ControllerManager: owns the one Controller and lets its updates
 * through between start() and stop().
 */
public class ControllerManager {

    public interface EventListener {
        void onApiStatusChanged(int status);

        void onRecentered();
    }

    public static final int API_STATUS_OK = 0;

    private final Controller controller = new Controller();
    private final EventListener listener;

    public ControllerManager(Context context, EventListener listener) {
        this.listener = listener;
    }

    public Controller getController() {
        return controller;
    }

    public void start() {
        controller.started = true;
        listener.onApiStatusChanged(API_STATUS_OK);
    }

    public void stop() {
        controller.started = false;
    }
}
