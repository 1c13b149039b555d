package com.brivorio.android.lepton;

import android.util.Log;
import android.view.MotionEvent;

/**
 * Touches on the 3D view. The page's WebView hands its events here on the UI thread; the renderer
 * turns them into camera moves once a frame with handleTouches() on the GL thread. touchx and
 * touchy are 0..1 of the view, y from the top, and keep the last position after the fingers have
 * left, so the renderer finds a double tap there.
 */
public class TouchController {

    private static String TAG = "Lepton";

    public static float[] touchx = new float[10];
    public static float[] touchy = new float[10];
    public static int touchCount = 0;

    // The positions and count at the last handleTouches().
    private static float[] lastx = new float[10], lasty = new float[10];
    private static int lastCount = 0;

    // A tap is a finger down and up within TAP_TIME msec, moved less than TAP_MOVE of the view. Two
    // taps within DOUBLE_TAP_TIME msec, the second starting within TAP_MOVE of the first, make a
    // double tap.
    private static final long TAP_TIME = 300, DOUBLE_TAP_TIME = 400;
    private static final float TAP_MOVE = 0.04f;

    private static long downTime, lastTapTime = -DOUBLE_TAP_TIME;
    private static float downX, downY, lastTapX, lastTapY;
    private static boolean moved;

    private static boolean measuring = false;

    /**
     * Returns false, taking nothing, while no 3D model is shown.
     */
    public static synchronized boolean onTouchEvent(MotionEvent event) {
        if (Lepton.MODEL == null || LeptonView.CAMERA == null)
            return false;

        int action = event.getActionMasked(), n = Math.min(event.getPointerCount(), touchx.length);
        int lifted = action == MotionEvent.ACTION_POINTER_UP ? event.getActionIndex() : action == MotionEvent.ACTION_UP ? 0 : -1;

        // The lifted finger's position is kept last, where the count no longer reaches it.
        for (int i = 0, j = 0; i < n; i++) {
            int k = i == lifted ? n - 1 : j++;

            touchx[k] = event.getX(i) / LeptonRenderer.framebufferWidth;
            touchy[k] = event.getY(i) / LeptonRenderer.framebufferHeight;
        }

        touchCount = action == MotionEvent.ACTION_CANCEL ? 0 : lifted >= 0 ? n - 1 : n;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downTime = event.getEventTime();
                downX = touchx[0];
                downY = touchy[0];
                moved = false;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                moved = true;
                break;
            case MotionEvent.ACTION_MOVE:
                moved |= Math.abs(touchx[0] - downX) > TAP_MOVE || Math.abs(touchy[0] - downY) > TAP_MOVE;
                break;
            case MotionEvent.ACTION_UP:
                long t = event.getEventTime();

                if (moved || t - downTime > TAP_TIME)
                    break;

                if (downTime - lastTapTime < DOUBLE_TAP_TIME && Math.abs(downX - lastTapX) < TAP_MOVE && Math.abs(downY - lastTapY) < TAP_MOVE) {
                    LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = true;
                    lastTapTime = -DOUBLE_TAP_TIME;

                    Log.d(TAG, "Double tap at " + touchx[0] + "," + touchy[0]);
                } else {
                    lastTapTime = t;
                    lastTapX = downX;
                    lastTapY = downY;
                }
                break;
        }

        return true;
    }

    /**
     * One finger turns the camera by its move since the last frame, two change its distance by
     * the change of their span. A change of the finger count moves nothing on that frame.
     */
    public static synchronized void handleTouches() {
        if (touchCount == lastCount && touchCount == 1)
            LeptonView.CAMERA.drag(touchx[0] - lastx[0], touchy[0] - lasty[0]);
        else if (touchCount == lastCount && touchCount > 1)
            LeptonView.CAMERA.pinch(span(touchx, touchy) / span(lastx, lasty));

        System.arraycopy(touchx, 0, lastx, 0, touchx.length);
        System.arraycopy(touchy, 0, lasty, 0, touchy.length);
        lastCount = touchCount;
    }

    private static float span(float[] x, float[] y) {
        float dx = (x[1] - x[0]) * LeptonRenderer.framebufferWidth, dy = (y[1] - y[0]) * LeptonRenderer.framebufferHeight;

        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    public static synchronized void initialize() {
        touchCount = lastCount = 0;
        lastTapTime = -DOUBLE_TAP_TIME;
        measuring = false;
        LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM = false;
    }

    /**
     * No measuring mode is started by anything yet, so this stays false.
     */
    public static boolean isMeasuring() {
        return measuring;
    }
}
