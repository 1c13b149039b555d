/*
 * Robolectric tests of the AR paths. They cover Tango and ARCore starting, the projection built
 * from camera intrinsics, the model-view taken from poses, and the floor reflection held off while
 * AR runs. RecordingGpu shadows GLES20 and logs chosen calls as strings in a static list, so a
 * test can check what a frame bound or drew. setUp resets the AR state and installs fixed
 * 1920x1080 intrinsics. start installs a package under a given name and brings the activity up,
 * and the tests then check which AR path was chosen.
 */
package com.brivorio.android.lepton;

import android.content.pm.PackageInfo;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.brivorio.android.lepton.host.GpuStandIn;
import com.brivorio.android.lepton.schneiderdc.SchneiderDC;
import com.google.ar.core.Plane;
import com.google.ar.core.Pose;
import com.google.ar.core.Session;
import com.google.ar.core.TrackingState;
import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPoseData;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ARTest.RecordingGpu.class)
public class ARTest {

    /** The GPU stand-in, also noting texture binds, draws, array pointers, pixel reads and buffer data. */
    @Implements(GLES20.class)
    public static class RecordingGpu extends GpuStandIn {
        /**
         * Static because the shadow methods are static. setUp clears it, and so does a test before
         * the one frame it checks, so calls from earlier frames can't satisfy a contains check.
         */
        static final List<String> calls = new ArrayList<String>();
        static Buffer data;

        @Implementation
        protected static void glBindTexture(int target, int texture) {
            // Only the target is logged, so a check can tell an external OES texture from a 2D one
            // but not which texture was bound.
            calls.add("bind " + target);
        }

        @Implementation
        protected static void glDrawArrays(int mode, int first, int count) {
            // The first vertex is left out; a four-vertex triangle strip logs as "draw 5 4".
            calls.add("draw " + mode + " " + count);
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, int offset) {
            calls.add("pointer " + index + " " + offset);
        }

        @Implementation
        protected static void glUniform4f(int location, float x, float y, float z, float w) {
            calls.add("uniform4f " + x + " " + y + " " + z + " " + w);
        }

        @Implementation
        protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
            calls.add("read");
        }

        @Implementation
        protected static void glBufferData(int target, int size, Buffer buffer, int usage) {
            // Keeps only the latest buffer and overwrites any earlier one.
            data = buffer;
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // Static AR state can carry over between tests in the same runner, so each test starts
        // with no Tango or ARCore object and with every device flag off.
        Lepton.tango = null;
        Lepton.arcore = null;
        Lepton.TANGO_2_ENABLED = Lepton.TANGO_DEVICE = Lepton.ARCORE_ENABLED = Lepton.ARCORE_DEVICE = false;
        // No special-device file yet, so the device is checked
        ContentManagerQS.BASE_DIR = tmp.getRoot().getPath();
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        RecordingGpu.calls.clear();

        // These intrinsics drive every projection check below. For example, p[0] comes out as
        // 2*1400/1080 ≈ 2.593 and p[5] as 2*1500/1920 = 1.5625.
        TangoCameraIntrinsics in = new TangoCameraIntrinsics();
        in.width = 1920;
        in.height = 1080;
        in.fx = 1500;
        in.fy = 1400;
        in.cx = 1000;
        in.cy = 500;
        Tango.setCameraIntrinsics(in);
    }

    @After
    public void tearDown() {
        // Deactivates any Tango a test left running so it doesn't reach the next test.
        if (Lepton.tango != null)
            Lepton.tango.deactivate(false, false);
    }

    private ActivityController<SchneiderDC> start(String devicePackage) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = devicePackage;
        pi.versionName = "1.0";
        // The package is installed before the activity is created, because the tests expect the AR
        // choice made at creation to follow it.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pi);
        ActivityController<SchneiderDC> c = Robolectric.buildActivity(SchneiderDC.class).create().start().resume().visible();
        // A fresh camera view after startup, so the tests begin from default camera state whatever
        // the activity set up.
        LeptonView.CAMERA = new LeptonView();
        return c;
    }

    /** A valid pose of the colour camera, moved x metres along the image's x axis. */
    private static boolean deliverPose(double x) {
        TangoPoseData p = new TangoPoseData();
        p.baseFrame = TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE;
        p.targetFrame = TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR;
        p.statusCode = TangoPoseData.POSE_VALID;
        p.translation[0] = x;
        // Passes on Tango.deliverPose's result. The tests read false as the pose not being taken,
        // as happens while paused.
        return Tango.deliverPose(p);
    }

    @Test
    public void tangoArUsesCameraProjectionAndPoseAndAppliesReflectionChoiceWhenItEnds() {
        start("com.google.tango");
        assertTrue(Lepton.TANGO_2_ENABLED);
        LeptonTangoInt tango = Lepton.tango;

        // The page turns AR on; the service binds; the floor reflection is off in AR
        tango.activate();
        ShadowLooper.idleMainLooper();
        // Binding alone leaves Tango initialising, not in AR mode. AR mode starts with the first
        // valid pose.
        assertTrue(tango.isInitializing());
        assertFalse(Lepton.ARMode());
        assertFalse(Lepton.REFLECTION_ENABLED);
        // startModelDisappearanceTime is set while initialising and goes back to 0 once a pose
        // arrives.
        assertTrue(LeptonTango2.startModelDisappearanceTime > 0);

        // Chosen while tracking initialises: waits
        LeptonRenderer.setReflectionFromUI("0.5", "0", "0.3");
        assertFalse(Lepton.REFLECTION_ENABLED);

        // The first valid pose ends initialisation and turns AR mode on.
        assertTrue(deliverPose(0));
        assertTrue(Lepton.ARMode());
        assertFalse(tango.isInitializing());
        assertEquals(0, LeptonTango2.startModelDisappearanceTime, 0);

        // Portrait (Robolectric's screen): the image turned a quarter
        assertFalse(Lepton.LAST_ORIENTATION_LANDSCAPE);
        Lepton.renderer.buildProjection();
        float[] p = Lepton.PROJECTION_MATRIX;
        // In portrait, fy pairs with the 1080 side and fx with the 1920 side. That gives p[0] =
        // 2*1400/1080 ≈ 2.593, p[5] = 1.5625, p[8] = 1 - 2*500/1080 ≈ 0.074, p[9] = 1 -
        // 2*1000/1920 ≈ -0.042, and p[11] = -1.
        assertEquals(2 * 1400 / 1080f, p[0], 1e-5);
        assertEquals(2 * 1500 / 1920f, p[5], 1e-5);
        assertEquals(1 - 2 * 500 / 1080f, p[8], 1e-5);
        assertEquals(1 - 2 * 1000 / 1920f, p[9], 1e-5);
        assertEquals(-1, p[11], 0);

        // The camera moves 0.25 m along the image's x (the screen's y in portrait): the model
        // moves the other way, in model units of 1 m (mm 1000)
        deliverPose(0.25);
        Lepton.MODEL = new LeptonModel();
        // Starts from identity so leftover values can't affect the translation checked below.
        MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
        tango.getModelViewMatrix();
        assertEquals(0, Lepton.MODELVIEW_MATRIX[12], 1e-6);
        // The 0.25 m along image x lands on index 13 with its sign flipped. Index 12 stays 0 and
        // index 0 stays 1, so there is no scale.
        assertEquals(-0.25f, Lepton.MODELVIEW_MATRIX[13], 1e-6);
        assertEquals(1, Lepton.MODELVIEW_MATRIX[0], 1e-6);

        // Chosen in AR: waits until AR ends
        LeptonRenderer.setReflectionFromUI("false", "0", "0");
        // Only the last choice counts. Neither call takes effect while AR runs.
        LeptonRenderer.setReflectionFromUI("0.5", "0", "0.3");
        assertFalse(Lepton.REFLECTION_ENABLED);
        tango.deactivate(false, true);
        assertFalse(Lepton.ARMode());
        // Ending AR applies the waiting choice.
        assertTrue(Lepton.REFLECTION_ENABLED);
        Lepton.renderer.buildProjection();
        // A p[8] of 0 shows the projection is no longer built from the camera's cx.
        assertEquals(0, Lepton.PROJECTION_MATRIX[8], 0);
    }

    @Test
    public void pauseLetsTangoGoAndResumeActivatesItAgainUnlessItWasStillInitialising() {
        ActivityController<SchneiderDC> c = start("com.google.tango");
        LeptonTangoInt tango = Lepton.tango;
        tango.activate();
        ShadowLooper.idleMainLooper();
        deliverPose(0);

        c.pause();
        // Pausing while tracking keeps Tango activated, but it takes no poses.
        assertTrue(tango.isActivated());
        assertFalse(deliverPose(0));

        c.resume();
        ShadowLooper.idleMainLooper();
        // Resuming starts initialising again, and the next pose brings AR back.
        assertTrue(tango.isInitializing());
        assertTrue(deliverPose(0));
        assertTrue(Lepton.ARMode());

        // Paused before tracking started, AR ends and stays off
        tango.deactivate(false, true);
        tango.activate();
        ShadowLooper.idleMainLooper();
        c.pause();
        // Pausing while still initialising deactivates Tango, and the reflection returns just as
        // when AR ends.
        assertFalse(tango.isActivated());
        assertTrue(Lepton.REFLECTION_ENABLED);
        c.resume();
        ShadowLooper.idleMainLooper();
        // After the resume no pose is taken and AR stays off.
        assertFalse(deliverPose(0));
        assertFalse(Lepton.ARMode());
    }

    @Test
    public void arcorePositionedSessionDrawsTheCameraBackgroundAndUsesItsProjection() {
        Lepton.ARCORE_ENABLED = true;
        // The same numbers as the Tango intrinsics in setUp, so the projection checks expect the
        // same values.
        Session.intrinsics = new float[] {1500, 1400, 1000, 500, 1920, 1080};
        Session.cameraTracking = TrackingState.TRACKING;
        // planes is static. It is cleared so a surface from another test can't count.
        Session.planes.clear();
        start("com.google.ar.core");
        assertTrue(Lepton.ARCORE_DEVICE);

        // A GL10 proxy whose methods all return null. The drawing calls that matter go through
        // GLES20 and so reach RecordingGpu.
        GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[] {GL10.class},
                (proxy, method, args) -> null);
        // A portrait surface, 1080 wide and 1920 high.
        Lepton.renderer.onSurfaceChanged(gl, 1080, 1920);
        Lepton.arcore.activate();

        // Tracking, no surface yet: not positioned, the orbit projection
        Lepton.renderer.onDrawFrame(gl);
        assertFalse(Lepton.ARCoreMode());
        Lepton.renderer.buildProjection();
        // A p[8] of 0 means the orbit projection is still in use, not the camera's.
        assertEquals(0, Lepton.PROJECTION_MATRIX[8], 0);

        // A floor 1 m below and 2 m ahead: the model is placed on it; the background is drawn
        // (behind the model, none loaded here)
        Session.planes.add(new Plane(new Pose(new float[] {0, -1, -2}, new float[] {0, 0, 0, 1})));
        // Cleared so the checks below see only this frame's calls.
        RecordingGpu.calls.clear();
        Lepton.renderer.onDrawFrame(gl);
        assertTrue(Lepton.ARCoreMode());
        // The background bind shows up as the external OES target, drawn as a four-vertex strip.
        assertTrue(RecordingGpu.calls.contains("bind " + GLES11Ext.GL_TEXTURE_EXTERNAL_OES));
        assertTrue(RecordingGpu.calls.contains("draw " + GLES20.GL_TRIANGLE_STRIP + " 4"));

        // Portrait display (ROTATION_0): the sensor image turned a quarter
        Lepton.renderer.buildProjection();
        float[] p = Lepton.PROJECTION_MATRIX;
        assertEquals(2 * 1400 / 1080f, p[0], 1e-5);
        assertEquals(1 - 2 * 500 / 1080f, p[8], 1e-5);
        // Eye axes turned too: the floor's centre 1 m below the sensor's x axis is 1 m to the right
        Lepton.MODEL = new LeptonModel();
        float[] mv = new float[16];
        Lepton.arcore.getModelViewMatrix(mv);
        // The floor centre at (0,-1,-2) in sensor axes ends up at (1,0,-2). The quarter turn moves
        // -1 in y to +1 in x and leaves z alone.
        assertEquals(1, mv[12], 1e-5);
        assertEquals(0, mv[13], 1e-5);
        assertEquals(-2, mv[14], 1e-5);
    }

    @Test
    public void arcoreArTurnsTheReflectionOffUntilThePageEndsIt() {
        Lepton.ARCORE_ENABLED = true;
        start("com.google.ar.core");
        // The object registered on the web view under the name "lepton", the same one the page
        // calls.
        UI.Bridge page = (UI.Bridge) shadowOf(UI.webView).getJavascriptInterface("lepton");
        // Starts with the reflection on so the test can see it turned off.
        Lepton.REFLECTION_ENABLED = true;

        page.setARMode(true);
        // Each change is checked only after UI.execPostponed has run.
        UI.execPostponed();
        assertTrue(Lepton.arcore.isActivated());
        assertFalse(Lepton.REFLECTION_ENABLED);
        page.setARMode(false);
        UI.execPostponed();
        assertTrue(Lepton.REFLECTION_ENABLED);
    }
}
