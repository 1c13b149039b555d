package com.google.vr.sdk.base;

import android.app.Activity;

/**
 * Stand-in for the Google VR SDK's GvrActivity: an activity that owns one GvrView.
 */
public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
    }

    public GvrView getGvrView() {
        return gvrView;
    }
}
