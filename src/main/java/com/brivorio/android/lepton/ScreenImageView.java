package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

/**
 * Page transitions: the last 3D frame, captured by the renderer (CAPTURE_3D), is shown in this
 * view over the renderer while the next page comes in, and hidden when the next model is loaded
 * (interruptDelay). Off unless PAGE_TRANSITIONS is set.
 */
public class ScreenImageView extends ImageView {

    public static boolean PAGE_TRANSITIONS = false;
    public static boolean CAPTURE_3D = true;
    public static boolean PAGE_TRANSITION_STARTED = false;

    public static ScreenImageView screenImageView = null;

    public Bitmap bitmap3D = null;

    public ScreenImageView(Context context) {
        super(context);
        screenImageView = this;
    }

    public void setBitmap3D(final Bitmap bitmap) {
        bitmap3D = bitmap;
        post(new Runnable() {
            public void run() {
                setImageBitmap(bitmap);
                setVisibility(View.VISIBLE);
            }
        });
    }

    public static void interruptDelay() {
        PAGE_TRANSITION_STARTED = false;
        if (screenImageView != null) {
            screenImageView.bitmap3D = null;
            screenImageView.post(new Runnable() {
                public void run() {
                    screenImageView.setVisibility(View.GONE);
                }
            });
        }
    }
}
