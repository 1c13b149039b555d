/*
 * Drives the app's activity under Robolectric to check the rules it keeps itself. A view link
 * picks the first page. The page's bridge sets the background and asks for a screenshot. The tests
 * also cover permission and screen-capture results, the requested orientation and the per-program
 * uniform cache. The tests share static state such as Lepton.renderer and UI.webView, which
 * starting the activity sets up. Work the page asks for is queued until UI.execPostponed or a
 * drawn frame runs it, so assertions that depend on it come after those calls.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;

import com.brivorio.android.lepton.schneiderdc.SchneiderDC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The activity's own rules: link starts, page settings, permissions, orientation, uniform cache. */
@RunWith(RobolectricTestRunner.class)
public class LeptonTest {

    /**
     * Builds the activity with an ACTION_VIEW intent, so it sees a link start; setup takes it
     * through create, start and resume before the activity is returned.
     */
    private static SchneiderDC start(String link) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(SchneiderDC.class, intent).setup().get();
    }

    /**
     * Draws one frame with a null GL and then runs the main looper's pending tasks, so any page
     * load the frame posts to the UI thread has happened before the last loaded URL is read.
     */
    private static String pageAfterAFrame() {
        Lepton.renderer.onDrawFrame(null);
        ShadowLooper.idleMainLooper();
        return shadowOf(UI.webView).getLastLoadedUrl();
    }

    @Test
    public void plainLinkOpensItsPageAndAnInvalidNameOpensIndex() {
        start("schneiderdc://product.html");
        assertTrue(Lepton.hasBeenStartedByCustomURL);
        assertEquals("file://" + ContentManagerQS.BASE_DIR + "/product.html", pageAfterAFrame());

        // A name with a space and a trailing question mark is not taken as a page, so the start
        // falls back to index.html.
        start("schneiderdc://no page?");
        assertEquals("file://" + ContentManagerQS.BASE_DIR + "/index.html", pageAfterAFrame());
    }

    @Test
    public void enteringVRKeepsALinkStartedAppButLeavingItEndsIt() throws InterruptedException {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("schneiderdc://index.html"));
        ActivityController<SchneiderDC> lepton = Robolectric.buildActivity(SchneiderDC.class, link).setup();
        // The VR activity is created before the link-started activity stops, and the test expects
        // that to keep the process alive; the one-second sleep is twice the killer's half-second
        // delay, so a kill would already show.
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class).create();
        lepton.pause().stop();
        Thread.sleep(1000);   // the killer thread ends the app 0.5 s after it starts
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        vr.destroy();   // back from VR, then the user leaves the app
        // Once the VR activity is destroyed, stopping again must end the process; polling up to 50
        // times at 100 ms gives the background thread up to five seconds.
        lepton.restart().start().resume().pause().stop();
        for (int i = 0; i < 50 && !ShadowProcess.wasKilled(Process.myPid()); i++)
            Thread.sleep(100);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void pageKeptAcrossARotationLiesOnTheNewPanel() {
        RuntimeEnvironment.setQualifiers("+land");   // held in landscape at launch
        ActivityController<SchneiderDC> app = Robolectric.buildActivity(SchneiderDC.class).setup();
        UI kept = Lepton.ui;
        RuntimeEnvironment.setQualifiers("+port");   // the app asks for portrait: recreated
        app.recreate();
        // Recreation keeps the same UI object, and the web view must now hang in the new
        // Lepton.views container, not in the destroyed activity's one.
        assertSame(kept, Lepton.ui);
        assertSame(Lepton.views, UI.webView.getParent());
    }

    @Test
    public void pageSetsTheBackgroundAndTakesAScreenshot() {
        SchneiderDC activity = start("schneiderdc://index.html");
        UI.Bridge bridge = (UI.Bridge) shadowOf(UI.webView).getJavascriptInterface("lepton");
        // The bridge is the object registered with the web view under the name lepton; until its
        // queue is run, BGCOLOR_RED keeps the 1 asserted below.
        bridge.setBGColor(0.2f, 0.3f, 0.4f);
        bridge.captureScreenshot(1);
        assertEquals(1, LeptonRenderer.BGCOLOR_RED, 0);   // queued for the GL thread

        // Running the queued tasks applies the colour; the frame after that writes exactly one PNG
        // into the app's external pictures folder.
        UI.execPostponed();
        assertEquals(0.2f, LeptonRenderer.BGCOLOR_RED, 0);
        assertEquals(0.4f, LeptonRenderer.BGCOLOR_BLUE, 0);
        Lepton.renderer.onDrawFrame(null);
        String[] shots = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES).list();
        assertEquals(1, shots.length);
        assertTrue(shots[0].endsWith(".png"));
    }

    @Test
    public void deniedPermissionTerminatesAndScreenCaptureResultStartsRecording() {
        SchneiderDC activity = start("schneiderdc://index.html");
        // Request code 1000 is the screen-capture answer: a cancelled result leaves recording off,
        // and an OK result with an intent turns it on.
        activity.onActivityResult(1000, Activity.RESULT_CANCELED, null);
        assertFalse(VideoRecorder.RECORDING);
        activity.onActivityResult(1000, Activity.RESULT_OK, new Intent());
        assertTrue(VideoRecorder.RECORDING);

        // A denied camera permission on request code 7 makes the activity finish.
        activity.onRequestPermissionsResult(7, new String[] {android.Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void orientationFollowsTheScreenUnlessFixed() {
        SchneiderDC activity = start("schneiderdc://index.html");
        // With Robolectric's default qualifiers the device counts as a phone and portrait is
        // requested; setting LANDSCAPE_ONLY changes that only on the next setRequiredOrientation
        // call.
        assertTrue(Lepton.isAndroidPhone());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        Lepton.LANDSCAPE_ONLY = true;
        activity.setRequiredOrientation();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    @Config(shadows = ARTest.RecordingGpu.class)
    public void uniformValuesAreCachedPerProgramUntilAnotherProgramIsUsed() {
        Uniforms.init();
        // getUniformLocations(11, 0) makes program 11 current for slot 0; asking again while it is
        // still current leaves the cached 0.5 in place.
        Uniforms.uniform[0].getUniformLocations(11, 0);
        Uniforms.setUniform1f(Uniforms.ambient, 0.5f);
        Uniforms.setUniform4f(Uniforms.color, 1, 1, 1, 1);
        assertEquals(0.5f, Uniforms.uniform[0].uniformFloatValue[Uniforms.ambient], 0);
        Uniforms.uniform[0].getUniformLocations(11, 0);   // still active: the cache stays
        assertEquals(0.5f, Uniforms.uniform[0].uniformFloatValue[Uniforms.ambient], 0);

        // Using slot 4 with program 12 and then going back to program 11 resets slot 0's cached
        // floats to NEGATIVE_INFINITY.
        Uniforms.uniform[4].getUniformLocations(12, 4);
        Uniforms.uniform[0].getUniformLocations(11, 0);   // back again: values must be sent anew
        assertEquals(Float.NEGATIVE_INFINITY, Uniforms.uniform[0].uniformFloatValue[Uniforms.ambient], 0);
        // The list must then hold exactly one uniform4f line, so the cache neither skipped the
        // call nor sent anything else.
        ARTest.RecordingGpu.calls.clear();
        Uniforms.setUniform4f(Uniforms.color, 0, 0, 0, 0);   // GL still holds 1,1,1,1 for program 11
        assertEquals(Arrays.asList("uniform4f 0.0 0.0 0.0 0.0"), ARTest.RecordingGpu.calls);
    }
}
