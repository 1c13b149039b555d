package com.brivorio.android.lepton;

import android.content.Intent;
import android.speech.tts.TextToSpeech;

import com.brivorio.android.lepton.schneiderdc.SchneiderDC;
import com.google.vr.sdk.base.Eye;
import com.google.vr.sdk.base.GvrView;
import com.google.vr.sdk.controller.Controller;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VRTest {

    // A non-null GL marks the 2D context for LeptonRenderer.onDrawFrame.
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

    @Before
    public void resetStatics() {
        VR.ACTIVE = VR.FINISHED = VR.REQUEST_VR_SWAP_TO = VR.REQUEST_VR_SWAP_BACK = false;
        Lepton.MODEL = null;
        Lepton.hotspots.clear();
        LeptonHotspot.hotspotCount = 0;
        LeptonVRImage.deleteAllVRImages();
        LeptonTTS.shutdown();
        MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);
        MatrUtil.loadIdentity(VR.EYE_TRANSFORM_MATRIX);
    }

    /** The events VR_Controller and LeptonTTS log as they pass them to UI.fireEvent. */
    private static List<String> firedEvents() {
        List<String> events = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Lepton"))
            if (item.msg.startsWith("***** Fire event: "))
                events.add(item.msg.substring("***** Fire event: ".length()));
        return events;
    }

    private static void click(Controller c) {
        c.clickButtonState = true;
        c.deliverUpdate();
        c.clickButtonState = false;
        c.deliverUpdate();
    }

    @Test
    public void releasingTheControllerOnASensorOrAHotspotFiresItsEventAlone() {
        Robolectric.buildActivity(VR_Activity.class).create().resume();
        Lepton.MODEL = new LeptonModel();   // mm = 1000: one unit is a metre

        // The laser starts 450 mm below the eye and is tilted 15 degrees down; the controller
        // turned 15 degrees up points it straight ahead (-Z) from (0, -0.45, -0.15).
        Controller c = VR_Activity.controller;
        c.orientation.set((float) Math.cos(Math.toRadians(7.5)), (float) Math.sin(Math.toRadians(7.5)), 0, 0);
        c.deliverUpdate();

        // A 400 x 200 mm image 1 m ahead, centred 100 mm left and 50 mm above the beam: the beam
        // meets it at u = v = 0.75, inside the sensor "buy".
        LeptonVRImage.addVRImage("img1", "panel.png", -100, -400, -1000, 400, 200, true, "info,0,0,0.5,0.5;buy,0.5,0.5,1,1");
        Lepton.GLOBAL_MIN_Z = -0.5f;
        LeptonVRImage.adjustClippingPlanes();
        assertEquals(-1, Lepton.GLOBAL_MIN_Z, 1e-4);

        VR_Controller.render(0);   // the beam's origin and tip for the next pointing test
        VR_Controller.render(0);
        click(c);
        List<String> events = firedEvents();
        assertEquals(1, events.size());
        String[] f = events.get(0).replaceAll("sensorActivated\\(|\\)", "").split(",");
        assertEquals("img1", f[0]);
        assertEquals("buy", f[1]);
        assertEquals(0.75, Float.parseFloat(f[2]), 1e-4);
        assertEquals(0.75, Float.parseFloat(f[3]), 1e-4);

        // Without the image the beam goes on to a hotspot 2 m ahead on its line, not to one 2 m behind.
        LeptonVRImage.removeVRImage("img1");
        LeptonHotspot h = new LeptonHotspot(new String[] { "hotspot", "h1", "obj", "0", "-0.45", "-2", "0.1", "true", "false" });
        h.object = new LeptonObject();
        MatrUtil.loadIdentity(h.object.worldTransform);
        Lepton.hotspots.add(h);
        LeptonRenderer.currentVBO = 0;
        h.render(true);
        VR_Controller.render(0);
        click(c);
        assertEquals(1, firedEvents().size());
        h.z = -2;
        h.render(true);
        VR_Controller.render(0);
        click(c);
        events = firedEvents();
        assertEquals(2, events.size());
        assertEquals("vrHotspotActivated(h1)", events.get(1));

        // Moved from the hotspot straight onto the image's sensor, the beam ends on the image
        // 0.85 m away and the click fires the sensor alone.
        LeptonVRImage.addVRImage("img1", "panel.png", -100, -400, -1000, 400, 200, true, "buy,0,0,1,1");
        VR_Controller.render(0);
        float[] beam = VR_Controller.worldTransform;
        assertEquals(0.85, Math.sqrt(beam[8] * beam[8] + beam[9] * beam[9] + beam[10] * beam[10]), 1e-4);
        click(c);
        events = firedEvents();
        assertEquals(3, events.size());
        assertTrue(events.get(2), events.get(2).startsWith("sensorActivated(img1,buy,"));
    }

    @Test
    public void eachControllerUpdateSendsLeptonGamepadToThePage() {
        Robolectric.buildActivity(SchneiderDC.class).create();
        Robolectric.buildActivity(VR_Activity.class).create().resume();
        VR_Activity.controller.appButtonState = true;
        VR_Activity.controller.deliverUpdate();
        ShadowLooper.idleMainLooper();
        String js = shadowOf(UI.webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("leptonGamepad(") && js.contains("{ id:'App',\npressed:true}"));
    }

    @Test
    public void theEndOfAnUtteranceFiresSpeechEndedOnceAndLeavingVRStopsTheSpeech() {
        Robolectric.buildActivity(SchneiderDC.class).create();
        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class).create().resume();
        LeptonTTS.speak("Hello");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertEquals("Hello", tts.getLastSpokenText());
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());

        LeptonTTS.checkForCompletion();
        tts.getUtteranceProgressListener().onDone("lepton1");
        LeptonTTS.checkForCompletion();
        LeptonTTS.checkForCompletion();
        assertEquals(1, firedEvents().size());
        assertEquals("speechEnded", firedEvents().get(0));

        vr.pause().stop().destroy();
        assertTrue(tts.isStopped());
        assertTrue(tts.isShutdown());
    }

    private static final String MODEL_FILE =
            "mm,10\n" +
            "material,red,0.8,0.1,0.1,1,\n" +
            "object,base,,0,0,-5,0,1,1,1\n" +
            "part,red\n" +
            "v,-1,0,-1,0,0,0,1,0\n" +
            "v,1,0,-1,1,0,0,1,0\n" +
            "v,1,0,1,1,1,0,1,0\n";

    @Test
    public void enteringVRUnloadsTheModelDrawsItInStereoAndLeavingReloadsItIn2D() {
        enterVRAndLeave(false);
    }

    @Test
    public void theBackKeyInVRLeavesLikeThePageAndReloadsTheModelIn2D() {
        enterVRAndLeave(true);
    }

    private static void enterVRAndLeave(boolean byBackKey) {
        ActivityController<SchneiderDC> lepton = Robolectric.buildActivity(SchneiderDC.class).create().start().resume();
        ContentManagerQS.write("vrtest.txt", MODEL_FILE.getBytes());
        LeptonRenderer.load3DModel("vrtest.txt");
        Lepton.renderer.onDrawFrame(GL);
        assertNotNull(Lepton.MODEL);

        VR_Activity.activate(true, "product");
        Lepton.renderer.onDrawFrame(GL);   // unloads, then starts VR_Activity
        assertNull(Lepton.MODEL);
        Intent intent = shadowOf(Lepton.activity).getNextStartedActivity();
        assertEquals(VR_Activity.class.getName(), intent.getComponent().getClassName());
        lepton.pause().stop();

        ActivityController<VR_Activity> vr = Robolectric.buildActivity(VR_Activity.class, intent).create().start().resume();
        GvrView gvr = VR_Activity.vr.getGvrView();
        // Records, per eye, the x translation of the modelview the eye was drawn with.
        final float[] eyeX = new float[2];
        gvr.setRenderer(new StereoRenderer() {
            @Override
            public void onDrawEye(Eye e) {
                super.onDrawEye(e);
                if (VR.ACTIVE) eyeX[VR.stereoPass] = Lepton.MODELVIEW_MATRIX[12];
            }
        });
        gvr.surfaceCreated();
        gvr.surfaceChanged(2000, 1000);
        assertFalse(VR.REQUEST_VR_SWAP_TO);
        gvr.drawFrame();   // the left eye loads the model in the VR context
        gvr.drawFrame();
        assertNotNull(Lepton.MODEL);
        assertTrue(LeptonRenderer.RENDERING_FOR_VR);
        // The eyes are 64 mm apart, 6.4 units of 10 mm.
        assertEquals(6.4f, eyeX[0] - eyeX[1], 1e-3f);

        if (byBackKey) vr.get().onBackPressed();
        else VR_Activity.activate(false, null);
        // The left eye unloads and leaves VR; the model is not loaded again in the VR context.
        gvr.drawFrame();
        assertFalse(VR.ACTIVE);
        assertNull(Lepton.MODEL);
        assertTrue(VR_Activity.activity.isFinishing());
        vr.pause().stop().destroy();

        lepton.restart().start().resume();
        Lepton.renderer.onDrawFrame(GL);
        assertNotNull(Lepton.MODEL);
        assertFalse(LeptonRenderer.RENDERING_FOR_VR);
        assertFalse(VR.FINISHED);
        assertFalse(VR.REQUEST_VR_SWAP_BACK);
    }
}
