/*
 * Checks how scripts animate an object over time. Two records of a script called open turn lid and
 * raise it, and step sets LAST_TIME back by the given seconds before performScript runs one script
 * frame. The tests cover forward and backward play, stopping on an unknown name, rendering pauses
 * with and without a time limit, and an init script holding back the first drawn frame. The after
 * method resets every static the tests change, including the shadow and reflection switches,
 * because those outlive each test.
 */
package com.brivorio.android.lepton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    /**
     * A bare object with no geometry; only its transform fields are read.
     */
    private LeptonObject lid = new LeptonObject();

    @Before
    public void model() {
        Lepton.MODEL = new LeptonModel();
        lid.objID = "lid";
        Lepton.MODEL.objects.put("lid", lid);
        Lepton.MODEL.objectsVector.add(lid);
        // The script store is static, so it is emptied before this test's records are added.
        LeptonScript.clearScripts();
        // rotY 0 -> 90 over 0..2 s (-90 in the mirrored file); ty 1 -> 2 over 1..2 s, held at 1 before.
        LeptonScript.addScriptRecord("script,open,lid,0,2,rotY,0,-90".split(","));
        LeptonScript.addScriptRecord("script,open,lid,1,1,ty,1,2".split(","));
    }

    @After
    public void reset() {
        Lepton.MODEL = null;
        Lepton.SCENE = null;
        LeptonView.CAMERA = null;
        Lepton.SHADOW_ENABLED = Lepton.REFLECTION_ENABLED = true;
        LeptonScript.clearScripts();
    }

    /** The script's frame, the given seconds after its last one. */
    private static void step(double seconds) {
        // The clock is set from getTime, so performScript sees exactly the given seconds pass,
        // however long the test itself has taken.
        Lepton.LAST_TIME = Lepton.getTime() - seconds;
        LeptonScript.performScript();
    }

    @Test
    public void scriptMovesItsObjectOverItsTimeAndHoldsWhileRenderingIsPaused() {
        LeptonScript.playScript("open", false, false);
        assertTrue(LeptonScript.isRunning());

        // At 0.5 s into a 2 s turn of 90 degrees the lid is at 22.5, and ty has not started yet.
        step(0.5);
        assertEquals(22.5, lid.rotY, 1);
        assertEquals(1, lid.ty, 0);

        // While rendering is paused, a script frame leaves the lid where it was even though half a
        // second passes.
        LeptonRenderer.pause(10);
        step(0.5);
        assertEquals(22.5, lid.rotY, 1);

        LeptonRenderer.resume();
        // After resume the script is at 1.5 s, which gives 67.5 degrees and ty halfway through its
        // run from 1 to 2.
        step(1);
        assertEquals(67.5, lid.rotY, 1);
        assertEquals(1.5, lid.ty, 0.05);

        // At 2.5 s both records are past their end: the values are clamped to the final ones, the
        // script stops and Lepton.RUNNING is cleared.
        step(1);
        assertEquals(90, lid.rotY, 0);
        assertEquals(2, lid.ty, 0);
        assertFalse(LeptonScript.isRunning());
        assertNull(Lepton.RUNNING);

        // Backwards it starts from the end; an unknown name stops it and ends at its first frame.
        LeptonScript.playScript("open", true, false);
        step(0.5);
        assertEquals(67.5, lid.rotY, 1);
        LeptonScript.playScript("shut", false, false);
        // A frame with no time passing is enough for the unknown name to stop the script, and the
        // lid keeps 67.5.
        step(0);
        assertFalse(LeptonScript.isRunning());
        assertEquals(67.5, lid.rotY, 1);
    }

    @Test
    public void scriptGoesOnWhenATimedRenderingPauseRunsOut() {
        // A renderer made directly, with an empty scene, a camera, and shadows and reflections
        // off, lets onDrawFrame run without the activity.
        LeptonRenderer renderer = new LeptonRenderer(RuntimeEnvironment.getApplication());
        Lepton.SCENE = new LeptonObject();
        LeptonView.CAMERA = new LeptonView();
        Lepton.SHADOW_ENABLED = Lepton.REFLECTION_ENABLED = false;
        LeptonScript.playScript("open", false, false);
        LeptonRenderer.pause(0.5);
        LeptonRenderer.RENDERING_PAUSE_END_TIME -= 1;   // the half second has run out

        // This frame finds the pause's end time already passed, so the next step moves the lid by
        // the full 22.5 degrees.
        renderer.onDrawFrame(null);
        float before = lid.rotY;
        step(0.5);
        assertEquals(22.5, lid.rotY - before, 1);
    }

    @Test
    public void initScriptHoldsBackTheFirstDrawnFrame() {
        LeptonRenderer renderer = new LeptonRenderer(RuntimeEnvironment.getApplication());
        Lepton.SCENE = new LeptonObject();
        Lepton.SHADOW_ENABLED = Lepton.REFLECTION_ENABLED = false;
        // As loadModel does it: the camera from the extents, then the init script.
        Lepton.FLOOR_MIN_X = Lepton.FLOOR_MIN_Z = -1;
        Lepton.FLOOR_MAX_X = Lepton.FLOOR_MAX_Z = 1;
        LeptonRenderer.GLOBAL_MIN_Y = 0;
        LeptonRenderer.GLOBAL_MAX_Y = 2;
        // The extents span 2 in x and z and 0..2 in y, so the camera looks at height 1 from the
        // half-diagonal sqrt(3) divided by sin 22.5 degrees, about 4.526.
        LeptonView.setupFromModel(null);
        assertEquals(1, LeptonView.CAMERA.y, 0);
        assertEquals(Math.sqrt(3) / Math.sin(Math.PI / 8), LeptonView.CAMERA.dist, 1e-4);

        LeptonScript.playScript("open", false, false);
        LeptonRenderer.INIT_SCRIPT_RUNNING = true;
        // CAMERA_MOTION_LAST_TIME starts at 0, so any change shows that a frame applied the
        // camera.
        Lepton.CAMERA_MOTION_LAST_TIME = 0;

        renderer.onDrawFrame(null);

        assertTrue(LeptonRenderer.INIT_SCRIPT_RUNNING);
        assertEquals(0, Lepton.CAMERA_MOTION_LAST_TIME, 0);   // no camera applied: nothing drawn

        // Two more seconds end the script; the next frame clears INIT_SCRIPT_RUNNING, applies the
        // camera and leaves the lid at 90.
        Lepton.LAST_TIME -= 2;
        renderer.onDrawFrame(null);

        assertFalse(LeptonRenderer.INIT_SCRIPT_RUNNING);
        assertTrue(Lepton.CAMERA_MOTION_LAST_TIME > 0);
        assertEquals(90, lid.rotY, 0);
    }
}
