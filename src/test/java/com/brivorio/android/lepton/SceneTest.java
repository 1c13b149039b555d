/*
 * Loads small comma-separated model files into the shared Lepton state and checks what the loader,
 * renderer and hotspot code derive from them. This covers objects and parents, materials,
 * hotspots, floor extents, screen coordinates, alpha sort order and draw order. Each test starts
 * from setUp, which points ContentManagerQS at the app's files, clears the model, scene and
 * hotspot statics and loads the shader programs, so counts and files from one test don't reach the
 * next. modelDrawn is the common path for the drawing tests. It creates the activity, writes MODEL
 * with its base moved, runs 30 frames on a separate thread and collects every JavaScript string
 * the UI thread sends to the page.
 */
package com.brivorio.android.lepton;

import android.graphics.Bitmap;
import android.opengl.Matrix;
import android.os.Looper;

import com.brivorio.android.lepton.schneiderdc.SchneiderDC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.List;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {

    // The lid sits 1 up on the base, turned 90 degrees about Y and stretched twice along its x.
    private static final String MODEL =
            "# sample\nmm,10\ninit,intro\n" +
            "material,red,0.8,0.1,0.1,1,\nmaterial,glass,0.6,0.8,1,0.4,\n" +
            "object,base,,0,0,0,0,1,1,1\npart,red\n" +
            "v,-1,0,-1,0,0,0,1,0\nv,1,0,-1,1,0,0,1,0\nv,1,0,1,1,1,0,1,0\n" +
            "object,lid,base,0,1,0,90,2,1,1\npart,glass\n" +
            "v,0,0,0,0,0,0,1,0\nv,1,0,0,1,0,0,1,0\nv,1,0,1,1,1,0,1,0\n" +
            "hotspot,h1,base,0,0.5,0,0.1,true,false\nhotspot,h2,lid,0.5,0,0,0.1,false,false\n" +
            "script,intro,lid,0,1,ty,2,1\n";

    /**
     * These statics live for the whole JVM, so each one the loader, hotspots and renderer touch is
     * reset here, and USE_FBO starts false in every test.
     */
    @Before
    public void setUp() {
        ContentManagerQS.setContext(RuntimeEnvironment.getApplication());
        ContentManagerQS.setCurrentDir();
        Lepton.MODEL = null;
        Lepton.SCENE = null;
        Lepton.hotspots.clear();
        LeptonHotspot.hotspotCount = 0;
        LeptonHotspot.USE_FBO = false;
        Lepton.TRACK_HOTSPOT = null;
        LeptonRenderer.trackedHotspotsList = null;
        Shaders.loadPrograms();
    }

    /**
     * Writes UTF-8 text into the content folder, replacing any file of that name;
     * try-with-resources closes the stream even when the write fails.
     */
    private static void write(String name, String text) throws Exception {
        try (FileOutputStream out = new FileOutputStream(new File(ContentManagerQS.BASE_DIR, name))) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    /**
     * Lepton.MODEL is assigned before load runs, and the assertions read the scene, hotspots and
     * extents from the shared statics that the load fills.
     */
    private static LeptonModel load(String name, String text) throws Exception {
        write(name, text);
        Lepton.MODEL = new LeptonModel();
        Lepton.MODEL.load(name);
        return Lepton.MODEL;
    }

    @Test
    public void modelFileLoadsObjectsHotspotsAndExtentsAndBrokenOnesLeaveNoScene() throws Exception {
        LeptonModel m = load("model.txt", MODEL);

        // Object indices start at 1, so base gets 1 and lid 2; objectsVector keeps file order, and
        // base, which has no parent, is the scene's first child.
        assertEquals(2, m.objectCount);
        assertEquals(1, m.objects.get("base").objIndex);
        assertEquals(2, m.objects.get("lid").objIndex);
        assertSame(m.objects.get("lid"), m.objectsVector.elementAt(1));
        assertSame(m.objects.get("base"), Lepton.SCENE.children[0]);
        assertEquals(10f, m.mm, 0);
        assertEquals("intro", Lepton.INIT_SCRIPT_NAME);
        assertEquals(2, LeptonHotspot.hotspotCount);
        assertEquals("h2", Lepton.hotspots.elementAt(1).hotspotID);
        assertTrue(m.materials.get("glass").isTranslucent());
        assertFalse(m.materials.get("red").isTranslucent());
        // A loaded model holds a non-zero vertex buffer id, and unload sets it back to zero along
        // with the scene and hotspot count.
        assertTrue(LeptonObject.vboID[0] != 0);

        // The lid's (1,0,0) lands at (0,1,2): turned to the file's -z, mirrored to +z, and stretched.
        assertArrayEquals(new float[]{-1, 0, -1, 1, 1, 2}, new float[]{Lepton.FLOOR_MIN_X, Lepton.FLOOR_MIN_Y,
                Lepton.FLOOR_MIN_Z, Lepton.FLOOR_MAX_X, Lepton.FLOOR_MAX_Y, Lepton.FLOOR_MAX_Z}, 1e-5f);
        // The lid's offset of 1 up makes 1 the highest point in both the floor extents and
        // GLOBAL_MAX_Y.
        assertEquals(1f, LeptonRenderer.GLOBAL_MAX_Y, 1e-5f);

        m.unload();
        assertNull(Lepton.SCENE);
        assertEquals(0, LeptonHotspot.hotspotCount);
        assertEquals(0, LeptonObject.vboID[0]);

        // A part of an unknown material, a short vertex, a part that is not triangles, no file.
        String[] broken = {MODEL.replace("part,glass", "part,steel"), MODEL.replace("v,1,0,1,1,1,0,1,0\nhot", "v,1,0\nhot"),
                MODEL.replace("v,0,0,0,0,0,0,1,0\n", "")};
        // Each broken file is loaded right after a good one, so a null scene and zero hotspots
        // show that the failed load also threw away the previous model's state, not merely that
        // nothing was loaded.
        for (String text : broken) {
            load("model.txt", MODEL);
            load("broken.txt", text);
            assertNull(Lepton.SCENE);
            assertEquals(0, LeptonHotspot.hotspotCount);
            assertEquals(0, Lepton.hotspots.size());
        }
        load("model.txt", MODEL);
        // A missing file also leaves no scene, even though it is loaded through a new model that
        // was never made Lepton.MODEL.
        new LeptonModel().load("no-such-file.txt");
        assertNull(Lepton.SCENE);
    }

    @Test
    public void numberFromColorDecodesTheColourSetObjectColorWrites() {
        // With objectCount 5, numberFromColor with true subtracts the object count, so index 7
        // decodes to 7 without it and to 2 with it.
        Lepton.MODEL = new LeptonModel();
        Lepton.MODEL.objectCount = 5;
        // The colour is read back from program 0's cache, so that program has to be current before
        // setObjectColor runs.
        Shaders.useProgram(0);

        for (int fbo = 0; fbo < 2; fbo++) {
            LeptonHotspot.USE_FBO = fbo == 1;

            // With an FBO the loop checks indices up to 255, and without one up to 511.
            for (int index = 0; index < (LeptonHotspot.USE_FBO ? 256 : 512); index++) {
                LeptonObject.setObjectColor(index);
                float[] c = Uniforms.uniform[0].uniformFloat4Value[Uniforms.color];

                // glReadPixels puts the RGBA bytes of a pixel into an int as 0xAABBGGRR.
                int pixel = 0;
                for (int k = 0; k < 4; k++)
                    pixel |= Math.round(c[k] * 255) << (8 * k);

                assertEquals(index, LeptonHotspot.numberFromColor(pixel, false));
                assertEquals(index - 5, LeptonHotspot.numberFromColor(pixel, true));
            }
        }
    }

    @Test
    public void screenCoordsPutTheLookedAtPointInTheCentreWithYFromTheTop() throws Exception {
        load("model.txt", MODEL);
        LeptonRenderer.framebufferWidth = 800;
        LeptonRenderer.framebufferHeight = 600;
        // The toolbar's rows come off the viewport height, so the vertical centre, counted from
        // the top, is 599 - viewHeight / 2.
        int viewHeight = 600 - LeptonRenderer.TOOLBAR_HEIGHT;

        // The lid's (0.5,0,0) is at (0,1,1) in the model.
        Matrix.setLookAtM(Lepton.MODELVIEW_MATRIX, 0, 0, 1, 5, 0, 1, 1, 0, 1, 0);
        // The aspect ratio uses the reduced height, the same viewport that screenCoords measures
        // in.
        MatrUtil.loadPerspective(Lepton.PROJECTION_MATRIX, 45, 800f / viewHeight, 0.1f, 100);
        // screenCoords reads the world transforms, so they are computed first.
        Lepton.SCENE.calculateAllTransforms(false);

        LeptonObject lid = Lepton.MODEL.objects.get("lid");
        LeptonObject.ScreenCoords centre = lid.screenCoords(0.5f, 0, 0);
        // The looked-at point projects to column 400 of 800, within one pixel.
        assertEquals(400, centre.x, 1);
        assertEquals(599 - viewHeight / 2, centre.y, 1);

        // The lid's -z runs along the model's x: right on the screen; its y is up: nearer the top.
        LeptonObject.ScreenCoords upRight = lid.screenCoords(0.5f, 0.2f, -0.3f);
        assertTrue(upRight.x > centre.x + 10);
        assertTrue(upRight.y < centre.y - 10);
    }

    @Test
    public void aTextureOpaqueEverywhereIsDrawnAsOpaque() {
        // Both 2x2 textures are flagged as having alpha; m0 is opaque everywhere, while m1 has one
        // pixel at alpha 0x80.
        Lepton.MODEL = new LeptonModel();
        for (int i = 0; i < 2; i++) {
            LeptonMaterial m = new LeptonMaterial(new String[]{"material", "m" + i, "1", "1", "1", "1", ""});
            m.bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
            m.bitmap.eraseColor(0xFF336699);
            if (i == 1)
                m.bitmap.setPixel(1, 1, 0x80336699);
            m.textureHasAlpha = true;
            Lepton.MODEL.materials.put(m.id, m);
        }

        // Only m0, whose pixels all have full alpha, is expected to lose its translucency.
        FakeAlpha.detectFakeAlpha();

        assertFalse(Lepton.MODEL.materials.get("m0").isTranslucent());
        assertTrue(Lepton.MODEL.materials.get("m1").isTranslucent());
    }

    /**
     * Three vertices at depth z form a right triangle in the xy-plane; each line gives position,
     * texture coordinates and then the normal (0,0,1).
     */
    private static String triangle(float z) {
        return "v,0,0," + z + ",0,0,0,0,1\nv,1,0," + z + ",0,0,0,0,1\nv,0,1," + z + ",0,0,0,0,1\n";
    }

    @Test
    public void alphaBatchesAndTheirTrianglesComeBackFarToNear() throws Exception {
        // Objects a, b and c sit at file z -1, -5 and -3, which is +1, +5 and +3 once mirrored;
        // c's second triangle is one further, at +4.
        load("glass.txt", "material,glass,1,1,1,0.5,\n" +
                "object,a,,0,0,-1,0,1,1,1\npart,glass\n" + triangle(0) +
                "object,b,,0,0,-5,0,1,1,1\npart,glass\n" + triangle(0) +
                "object,c,,0,0,-3,0,1,1,1\npart,glass\n" + triangle(0) + triangle(-1));
        // Looking towards +z, where the file's -z lies.
        Matrix.setRotateM(Lepton.MODELVIEW_MATRIX, 0, 180, 0, 1, 0);
        Lepton.SCENE.calculateAllTransforms(false);

        Vector<LeptonRenderer.AlphaBatch> batches = new Vector<LeptonRenderer.AlphaBatch>();
        // The fourth batch, a again, is the only one with its sixth argument true, because
        // batches.size() is 3 when it is built.
        for (String id : new String[]{"a", "b", "c", "a"}) {
            LeptonObject o = Lepton.MODEL.objects.get(id);
            LeptonObject.Part p = o.parts.get(0);
            batches.add(new LeptonRenderer.AlphaBatch(o, p.mat, p.offset, p.length, 1, batches.size() == 3, true, true));
        }

        // With the index buffer on, alphaSort also fills indices with vertex numbers in the shared
        // buffer, where a holds 0..2, b 3..5 and c 6..11 in file order.
        LeptonAlphaSort.USE_INDEX_BUFFER = true;
        LeptonAlphaSort.alphaSort(batches, 4);

        // The EHL batch is drawn before the sorted ones, so it is left out.
        assertEquals(3, LeptonAlphaSort.sortedCount);
        assertArrayEquals(new int[]{1, 2, 0}, java.util.Arrays.copyOf(LeptonAlphaSort.order, 3));
        // c's far triangle (vertices 9..11 of the buffer) comes before its near one (6..8).
        assertArrayEquals(new int[]{3, 4, 5, 9, 10, 11, 6, 7, 8, 0, 1, 2},
                java.util.Arrays.copyOf(LeptonAlphaSort.indices, 12));
    }

    /**
     * A GL10 proxy that answers every call with null is enough for the renderer callbacks, which
     * take a GL10 parameter.
     */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class[]{GL10.class}, (p, m, a) -> null);

    /** The app with MODEL, its base 5 ahead, loaded and drawn for 30 frames; what went to the page. */
    private static Vector<String> modelDrawn() throws Exception {
        // Creating the activity sets up Lepton.renderer and the web view the frames report to; it
        // is not started or resumed.
        Robolectric.buildActivity(SchneiderDC.class).create();
        write("model.txt", MODEL.replace("object,base,,0,0,0", "object,base,,0,-1,5"));

        Lepton.renderer.onSurfaceCreated(GL, null);
        Lepton.renderer.onSurfaceChanged(GL, 800, 600);
        // The framebuffer size is set again after onSurfaceChanged, so hotspot screen positions
        // are measured on 800 by 600.
        LeptonRenderer.framebufferWidth = 800;
        LeptonRenderer.framebufferHeight = 600;
        LeptonRenderer.HOTSPOTS_DETECTION_DONE = false;

        // Frames on the GL thread, a tenth of a second apart for the init script and the camera;
        // what they send to the page is run on the UI thread one task at a time.
        LeptonRenderer.load3DModel("model.txt");
        Vector<String> page = new Vector<String>();
        for (int i = 0; i < 30; i++) {
            // Moving both clocks back a tenth of a second makes each frame see 0.1 s pass, so 30
            // frames add up to 3 s of script and camera time.
            Lepton.LAST_TIME -= 0.1;
            Lepton.CAMERA_MOTION_LAST_TIME -= 0.1;
            // Each frame runs on a new thread and is joined before the looper is drained, so all
            // of the frame's posted work is queued before any of it runs.
            Thread glThread = new Thread(() -> Lepton.renderer.onDrawFrame(GL));
            glThread.start();
            glThread.join();
            ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
            // Tasks run one at a time so each page call is recorded; idling the whole looper at
            // once would leave only the last evaluated script to read.
            while (!looper.isIdle()) {
                looper.runOneTask();
                page.add(Shadows.shadowOf(UI.webView).getLastEvaluatedJavascript());
            }
        }
        return page;
    }

    @Test
    public void alwaysVisibleHotspotIsFoundWithItsScreenPositionAfterFrames() throws Exception {
        Vector<String> page = modelDrawn();

        assertEquals(2, LeptonHotspot.hotspotCount);
        LeptonHotspot h = Lepton.hotspots.elementAt(0);
        // h1 is the hotspot whose first flag is true in MODEL.
        assertTrue(h.visible);
        LeptonObject.ScreenCoords s = h.object.screenCoords(h.x, h.y, h.z);
        // The stored screen position must match a fresh screenCoords of the hotspot's local point,
        // and it must lie inside the 800 by 600 frame.
        assertEquals(s.x, h.screenX);
        assertEquals(s.y, h.screenY);
        assertTrue(h.screenX > 0 && h.screenX < 800 && h.screenY > 0 && h.screenY < 600);
        // The whole list of scripts sent is the failure message.
        assertTrue(page.toString(), page.contains("if (typeof leptonEvent !== 'undefined') leptonEvent(\"visibleHotspots(h1,"
                + s.x + "," + s.y + ")\")"));

        // Tracked hotspots go to the page as "id,x,y" after each frame.
        LeptonHotspot.trackHotspot("h1,h2");
        // One more frame fills trackedHotspotsList; h2 is on the lid, so its expected position
        // comes from the lid's screenCoords.
        Lepton.renderer.onDrawFrame(GL);
        LeptonHotspot h2 = Lepton.hotspots.elementAt(1);
        LeptonObject.ScreenCoords s2 = Lepton.MODEL.objects.get("lid").screenCoords(h2.x, h2.y, h2.z);
        assertEquals("trackHotspots(h1," + s.x + "," + s.y + ",h2," + s2.x + "," + s2.y + ")",
                LeptonRenderer.trackedHotspotsList.toString());
    }

    @Test
    public void theNextModelWaitsForThePageTransitionToLetTheLastOneBeUnloaded() throws Exception {
        modelDrawn();
        LeptonModel last = Lepton.MODEL;
        // With page transitions on and a ScreenImageView made, the new model must wait until
        // ALLOWED_TO_UNLOAD is set; the frame after that swaps it in and clears MODEL_TO_LOAD.
        ScreenImageView.PAGE_TRANSITIONS = true;
        new ScreenImageView(Lepton.activity);
        try {
            LeptonRenderer.load3DModel("model.txt");
            Lepton.renderer.onDrawFrame(GL);   // the last frame is captured for the transition
            assertSame(last, Lepton.MODEL);
            LeptonRenderer.ALLOWED_TO_UNLOAD = true;
            Lepton.renderer.onDrawFrame(GL);
            assertTrue(Lepton.MODEL != null && Lepton.MODEL != last);
            assertNull(LeptonRenderer.MODEL_TO_LOAD);
        } finally {
            // PAGE_TRANSITIONS is static, so it is reset even when an assertion fails, or later
            // tests would also wait for a transition.
            ScreenImageView.PAGE_TRANSITIONS = false;
        }
    }

    @Test
    @Config(shadows = ARTest.RecordingGpu.class)
    public void theFileZIsMirroredAlikeForVertexNormalHotspotObjectAndScript() throws Exception {
        // A triangle at one point with a normal along z, and a hotspot at that point, of an object
        // 1 along z and turned 90 degrees about Y; a script moves it along z and turns it.
        LeptonModel m = load("z.txt", "material,red,1,0,0,1,\nobject,o,,0,0,1,90,1,1,1\npart,red\n" +
                "v,0,0,2,0,0,0,0,1\n".repeat(3) + "hotspot,h,o,0,0,2,0.1,false,false\n" +
                "script,s,o,0,1,tz,0,3\nscript,s,o,0,1,rotY,0,45\n");
        LeptonObject o = m.objects.get("o");

        // The point is at (2,0,1) in the file: at (2,0,-1) once mirrored, as its hotspot.
        assertArrayEquals(new float[]{2, 0, -1, 2, 0, -1}, new float[]{Lepton.FLOOR_MIN_X, Lepton.FLOOR_MIN_Y,
                Lepton.FLOOR_MIN_Z, Lepton.FLOOR_MAX_X, Lepton.FLOOR_MAX_Y, Lepton.FLOOR_MAX_Z}, 1e-5f);
        LeptonHotspot h = Lepton.hotspots.elementAt(0);
        float[] p = new float[3];
        MatrUtil.multiplyByVec3XYZ(p, o.modelTransform, h.x, h.y, h.z);
        assertArrayEquals(new float[]{2, 0, -1}, p, 1e-5f);
        // Float 7 of the uploaded data is the first vertex's normal z, 1 in the file and -1 once
        // mirrored.
        assertEquals(-1, ((FloatBuffer) ARTest.RecordingGpu.data).get(7), 0);

        // The script's records take tz from 0 to 3 and rotY from 0 to 45 over one second; setting
        // the clock one second back runs it to its end, where both values come out negated.
        LeptonScript.playScript("s", false, false);
        Lepton.LAST_TIME -= 1;
        LeptonScript.performScript();
        assertEquals(-3, o.tz, 0);
        assertEquals(-45, o.rotY, 0);
    }

    @Test
    @Config(shadows = ARTest.RecordingGpu.class)
    public void afterAHotspotPassTheModelIsDrawnFromItsOwnArrays() throws Exception {
        ARTest.RecordingGpu.calls.clear();
        modelDrawn();

        // The last hotspot sphere (252 vertices), then the model's next triangle (3 vertices).
        List<String> calls = ARTest.RecordingGpu.calls;
        // A triangle draw of 252 vertices is a hotspot sphere, so the last one marks the end of
        // the final hotspot pass.
        int sphere = calls.lastIndexOf("draw 4 252");
        assertTrue(sphere > 0);
        List<String> after = calls.subList(sphere, calls.size());
        // A call recorded as pointer 0 0 must come between that sphere and the next 3-vertex draw.
        assertTrue(after.subList(0, after.indexOf("draw 4 3")).contains("pointer 0 0"));
    }

    @Test
    @Config(shadows = ARTest.RecordingGpu.class)
    public void theScreenshotIsReadAfterTheFrameIsDrawn() throws Exception {
        modelDrawn();
        List<String> calls = ARTest.RecordingGpu.calls;
        // Calls from the 30 frames are cleared, so only the screenshot frame is searched.
        calls.clear();

        LeptonRenderer.CAPTURE_SCREENSHOT = 1;
        Lepton.renderer.onDrawFrame(GL);

        int draw = calls.lastIndexOf("draw 4 3");
        // The last read must follow the last triangle draw, so the saved image holds the finished
        // frame.
        assertTrue(draw > 0 && calls.lastIndexOf("read") > draw);
    }
}
