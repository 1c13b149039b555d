package com.brivorio.android.lepton;

import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CameraTest {

    private LeptonRenderer renderer;

    @Before
    public void scene() {
        // A 1000x800 view under the 37-pixel toolbar.
        LeptonRenderer.framebufferWidth = 1000;
        LeptonRenderer.framebufferHeight = 837;
        LeptonRenderer.GLOBAL_MIN_Y = 0;
        LeptonRenderer.GLOBAL_MAX_Y = 5;
        Lepton.SHADOW_ENABLED = Lepton.REFLECTION_ENABLED = false;
        Lepton.MODEL = new LeptonModel();
        Lepton.SCENE = new LeptonObject();
        LeptonView.setupFromModel("camera,1,0,0,10,45".split(","));
        TouchController.initialize();
        renderer = new LeptonRenderer(RuntimeEnvironment.getApplication());
    }

    @After
    public void reset() {
        Lepton.MODEL = null;
        Lepton.SCENE = null;
        LeptonView.CAMERA = null;
        Lepton.SHADOW_ENABLED = Lepton.REFLECTION_ENABLED = true;
        TouchController.initialize();
    }

    /** pointers: x, y pairs in pixels. */
    private static void touch(int action, long time, float... xy) {
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];

        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent e = MotionEvent.obtain(0, time, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        TouchController.onTouchEvent(e);
        e.recycle();
    }

    /** One frame's camera work, drawn the given seconds after the last one. */
    private void frame(double seconds) {
        Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime() - seconds;
        renderer.render();
    }

    @Test
    public void dragTurnsTheCameraSmoothlyAndItIsThenStable() {
        LeptonView c = LeptonView.CAMERA;

        touch(MotionEvent.ACTION_DOWN, 0, 100, 400);
        frame(0.05);
        touch(MotionEvent.ACTION_MOVE, 20, 350, 400);   // a quarter of the width to the right
        frame(0.05);

        assertTrue(c.theta < -5 && c.theta > -40);
        assertFalse(c.isStable());
        assertFalse(LeptonRenderer.isSceneStable());

        touch(MotionEvent.ACTION_UP, 40, 350, 400);
        frame(5);

        assertEquals(-45, c.theta, 1e-4);
        assertTrue(c.isStable());
        // The model's front (+Z) has turned to the right; the target sits in front of the eye.
        float[] p = new float[3];
        MatrUtil.multiplyByVec3XYZ(p, Lepton.MODELVIEW_MATRIX, 0, 1, 1);
        assertEquals(Math.sqrt(0.5), p[0], 1e-4);
        MatrUtil.multiplyByVec3XYZ(p, Lepton.MODELVIEW_MATRIX, 0, 1, 0);
        assertEquals(-10, p[2], 1e-4);
        // The renderer reports a stable scene after its short pause.
        boolean stable = false;
        for (int i = 0; i < 6; i++)
            stable = LeptonRenderer.isSceneStable();
        assertTrue(stable);
    }

    @Test
    public void pinchChangesDistAndALiftedFingerMovesNothing() {
        LeptonView c = LeptonView.CAMERA;

        touch(MotionEvent.ACTION_DOWN, 0, 400, 400);
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 400, 400, 600, 400);
        frame(0.05);
        touch(MotionEvent.ACTION_MOVE, 20, 300, 400, 700, 400);   // span 200 -> 400
        frame(5);

        assertEquals(5, c.dist, 1e-3);

        // The first finger leaves; the other one, not moving, turns nothing.
        touch(MotionEvent.ACTION_POINTER_UP, 30, 300, 400, 700, 400);
        frame(0.05);
        touch(MotionEvent.ACTION_MOVE, 40, 700, 400);
        frame(5);

        assertEquals(0, c.theta, 0);
        assertEquals(1, TouchController.touchCount);
    }

    @Test
    public void doubleTapZoomsOnAnObjectButNotOnTheBackground() {
        LeptonView c = LeptonView.CAMERA;

        touch(MotionEvent.ACTION_DOWN, 1000, 500, 237);
        touch(MotionEvent.ACTION_UP, 1050, 500, 237);
        assertFalse(LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM);
        touch(MotionEvent.ACTION_DOWN, 1200, 502, 238);
        touch(MotionEvent.ACTION_UP, 1250, 502, 238);
        assertTrue(LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM);

        // The stand-in GPU reads the same pixel before and after drawing: the background.
        renderer.onDrawFrame(null);

        assertFalse(LeptonRenderer.INITIATE_DOUBLE_TAP_ZOOM);
        assertEquals(-1, LeptonRenderer.DOUBLE_TAP_X, 0);
        frame(5);
        assertEquals(10, c.dist, 0);

        // On an object: a tap a quarter of the view height above the centre moves the target up to
        // where that point was seen at the target's depth, and halves the distance.
        c.doubleTapZoom(0.5f, 237 / 837f);
        frame(5);

        assertEquals(5, c.dist, 1e-4);
        assertEquals(1 + 0.5 * Math.tan(Math.PI / 8) * 10, c.y, 1e-3);
    }
}
