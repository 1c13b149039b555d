/*
 * Checks the link between the web page and the app. This covers building URLs for pages and
 * models, the bridge registered as lepton, events sent to the page behind a check on leptonEvent,
 * page properties, scene stability, hotspot reports, back handling and the file chooser. The
 * before method creates the activity and looks up the web view's shadow and the bridge. Calls the
 * page makes for the GL thread wait until UI.execPostponed runs them. guarded builds the exact
 * string each event is expected to be evaluated as.
 */
package com.brivorio.android.lepton;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import com.brivorio.android.lepton.schneiderdc.SchneiderDC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UITest {

    private ActivityController<SchneiderDC> controller;
    private SchneiderDC activity;
    private ShadowWebView page;
    private UI.Bridge lepton;

    @Before
    public void start() {
        // This flag is static, so it is set false before each test and back presses start out
        // going to the system.
        Lepton.handleBackButtonInUI = false;
        controller = Robolectric.buildActivity(SchneiderDC.class).create();
        activity = controller.get();
        page = Shadows.shadowOf(UI.webView);
        lepton = (UI.Bridge) page.getJavascriptInterface("lepton");
    }

    /**
     * The event goes inside double quotes, so any quotes in it must already be escaped when it is
     * passed here.
     */
    private static String guarded(String event) {
        return "if (typeof leptonEvent !== 'undefined') leptonEvent(\"" + event + "\")";
    }

    @Test
    public void pageLoadsModelRelativeToItsFolderOnTheGLThread() throws Exception {
        // The content root as ContentManagerQS keeps it; the page lies in its folder "a".
        File content = new File(activity.getFilesDir(), "content");
        // BASE_DIR is pointed at files/content, so page and model names below resolve inside it.
        ContentManagerQS.BASE_DIR = content.getPath();
        new File(content, "a").mkdirs();
        new File(content, "a/m.txt").createNewFile();

        page.performSuccessfulPageLoadClientCallbacks();
        Lepton.ui.load("a/page.html#top");
        assertEquals("file://" + content.getPath() + "/a/page.html#top", page.getLastLoadedUrl());
        // Idling the looper runs the page's load callbacks, after which loading is false and the
        // document base is the page's folder with a trailing slash.
        ShadowLooper.idleMainLooper();
        assertFalse(UI.loading);
        assertEquals("file://" + content.getPath() + "/a/", UI.DOCUMENT_BASE_URI);

        LeptonRenderer.MODEL_TO_LOAD = null;
        // m.txt exists in folder a, so the name is resolved against the page's folder;
        // MODEL_TO_LOAD is set only when the queued task runs.
        lepton.load3DModel("m.txt");
        assertNull(LeptonRenderer.MODEL_TO_LOAD);   // queued until the GL thread's frame
        UI.execPostponed();
        assertEquals("a/m.txt", LeptonRenderer.MODEL_TO_LOAD);

        // No such file in the page's folder: the name stays as the page gave it.
        lepton.load3DModel("n.txt");
        UI.execPostponed();
        assertEquals("n.txt", LeptonRenderer.MODEL_TO_LOAD);

        // An absolute URL is loaded as it is.
        Lepton.ui.load("http://127.0.0.1:8080/index.html");
        assertEquals("http://127.0.0.1:8080/index.html", page.getLastLoadedUrl());
        // After an absolute URL the web view reports an empty folder.
        assertEquals("", UI.webView.getFolder());
    }

    @Test
    public void pageEntersVR() {
        Lepton.MODEL = null;
        // With no model loaded, the VR activity still starts once the queued call runs.
        lepton.activateVR(true);
        UI.execPostponed();

        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(VR_Activity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void eventsReachThePageBehindTheGuard() {
        // Pausing the activity sends goingBackground to the page.
        controller.start().resume().pause();
        assertEquals(guarded("goingBackground"), page.getLastEvaluatedJavascript());

        // Quotes inside the event get a backslash, so the whole event stays one string argument.
        UI.fireEvent("say(\"hi\")");
        assertEquals(guarded("say(\\\"hi\\\")"), page.getLastEvaluatedJavascript());
    }

    @Test
    public void propertyGettersGiveDefaultsUntilThePageSetsThem() {
        // Each getter returns its default for a key the page never set; values arrive as strings
        // and are parsed to the getter's type, so "0.5" becomes 0.5f, "8" becomes 8 and "false"
        // becomes false.
        assertEquals("0077ff", UI.getStringProp("t-color", "0077ff"));
        assertEquals(0.25f, UI.getFloatProp("t-alpha", 0.25f), 0);
        assertEquals(4, UI.getIntProp("t-count", 4));
        assertTrue(UI.getBooleanProp("t-visible", true));

        lepton.setProperty("t-color", "00ff00");
        lepton.setProperty("t-alpha", "0.5");
        lepton.setProperty("t-count", "8");
        lepton.setProperty("t-visible", "false");

        assertEquals("00ff00", UI.getStringProp("t-color", "0077ff"));
        assertEquals(0.5f, UI.getFloatProp("t-alpha", 0.25f), 0);
        assertEquals(8, UI.getIntProp("t-count", 4));
        assertFalse(UI.getBooleanProp("t-visible", true));
    }

    @Test
    public void sceneStabilityIsToldOnlyWhenItChanges() {
        UI.sceneStable = false;
        // A marker script shows whether setSceneStable evaluated anything; it stays last only when
        // the value did not change.
        UI.webView.evaluateJavascript("mark", null);

        UI.setSceneStable(false);
        assertEquals("mark", page.getLastEvaluatedJavascript());

        UI.setSceneStable(true);
        assertEquals(guarded("sceneStable(true)"), page.getLastEvaluatedJavascript());
        assertTrue(UI.sceneStable);

        UI.webView.evaluateJavascript("mark", null);
        UI.setSceneStable(true);
        assertEquals("mark", page.getLastEvaluatedJavascript());
    }

    @Test
    public void visibleHotspotsAreReportedWithScreenPositions() {
        Lepton.hotspots.clear();
        // h2 is not visible, so the report lists only h1 and h3, each as id, x, y, in list order.
        String[][] spots = { { "h1", "true", "120", "300" }, { "h2", "false", "0", "0" }, { "h3", "true", "40", "80" } };
        for (String[] s : spots) {
            LeptonHotspot h = new LeptonHotspot();
            h.hotspotID = s[0];
            h.visible = Boolean.parseBoolean(s[1]);
            h.screenX = Integer.parseInt(s[2]);
            h.screenY = Integer.parseInt(s[3]);
            Lepton.hotspots.add(h);
        }

        UI.reportVisibleHotspots();
        assertEquals(guarded("visibleHotspots(h1,120,300,h3,40,80)"), page.getLastEvaluatedJavascript());
        // hotspots is static, so it is emptied again for the tests that follow.
        Lepton.hotspots.clear();
    }

    @Test
    public void backGoesToThePageWhenItHandlesBackElseToTheSystem() {
        // When the page handles back, a press becomes a systemBack event and the activity stays;
        // without that, the press finishes the activity.
        lepton.handleBackButtonInUI(true);
        activity.onBackPressed();
        assertEquals(guarded("systemBack()"), page.getLastEvaluatedJavascript());
        assertFalse(activity.isFinishing());

        lepton.handleBackButtonInUI(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileChooserAnswerGoesBackToThePage() {
        final Uri[][] answer = new Uri[1][];
        // The callback is held until the picker's result comes back; the chosen URI reaches it as
        // a one-element array, and Lepton.uploadMessage is cleared afterwards.
        page.getWebChromeClient().onShowFileChooser(UI.webView, new ValueCallback<Uri[]>() {
            public void onReceiveValue(Uri[] uris) {
                answer[0] = uris;
            }
        }, null);

        ShadowActivity shadow = Shadows.shadowOf(activity);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        Uri file = Uri.parse("content://files/photo.jpg");
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));

        assertArrayEquals(new Uri[] { file }, answer[0]);
        assertNull(Lepton.uploadMessage);
    }
}
