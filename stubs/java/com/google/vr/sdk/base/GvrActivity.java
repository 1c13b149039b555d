package com.google.vr.sdk.base;

import android.app.Activity;

/**
 * Stand-in for the Google VR SDK's GvrActivity: an activity that owns one GvrView and shuts it
 * down when destroyed.
 */
public class GvrActivity extends Activity {
    private GvrView gvrView;

    public void setGvrView(GvrView gvrView) {
        this.gvrView = gvrView;
    }

    public GvrView getGvrView() {
        return gvrView;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        gvrView.shutdown();
    }
}
