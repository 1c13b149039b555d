package com.brivorio.android.lepton;

import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;

import javax.microedition.khronos.egl.EGLConfig;

public class StereoRenderer implements GvrView.StereoRenderer {
    public static Eye eye;

    public void onSurfaceCreated(EGLConfig config) { }
    public void onSurfaceChanged(int width, int height) { }
    public void onDrawEye(Eye e) { }
}
