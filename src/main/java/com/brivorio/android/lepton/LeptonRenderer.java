/*
 * Drives per-frame OpenGL ES 2 rendering of a loaded 3D model inside a GLSurfaceView that is its
 * own renderer and, on some tablets, its own EGL config chooser. Other threads request work
 * through static flags such as MODEL_TO_LOAD, MODEL_TO_UNLOAD, CAPTURE_SCREEN and
 * RENDERING_PAUSED, and onDrawFrame consumes them on the GL thread. Within a frame it clears, then
 * calls renderModel, which runs scripts, detects hotspots when the scene is stable and draws the
 * scene. Only after that does it unload and then load models, so a load waits until any pending
 * unload has finished. render() rebuilds transforms and projection, draws the floor reflection and
 * shadow, then resets the alpha and fading batch counts just before Lepton.SCENE.renderScene.
 * Batches queued during that call are drawn after opaque geometry by renderFading and renderAlpha.
 * In VR each frame arrives as stereo passes, and most once-per-frame work is limited to stereoPass
 * 0 (or 1 for counters and the JS tick).
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.ETC1Util;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.nio.IntBuffer;
import java.util.Vector;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as the view, the GL callback target and the EGL config chooser at once, so the constructor
 * can hand itself to setRenderer and setEGLConfigChooser.
 */
public class LeptonRenderer extends GLSurfaceView implements GLSurfaceView.Renderer,
                                           GLSurfaceView.EGLConfigChooser {

    private static String TAG="Lepton";

    /**
     * When false, every checkGLError call returns 0 at once without querying GL, so the many
     * checkpoints in the frame cost nothing.
     */
    private static boolean CHECK_GL_ERROR = false;

    /**
     * Added to the camera angle through CAMERA.apply in prepareTransforms; benchmarking grows it
     * by 0.5 per frame so the model keeps turning.
     */
    public float thetaIncrement = 0;

    private long        lastSecond = 0;
    /**
     * Frames counted since the last whole second from Lepton.getTimeSeconds; logged and reset to 0
     * when the second changes.
     */
    private int         FPS = 0;

    /**
     * Absolute time in Lepton.getTime units; pause() only ever moves it later, and onDrawFrame
     * resumes once the clock passes it.
     */
    public static double RENDERING_PAUSE_END_TIME;

    /**
     * Clear color used when no gradient is set; also sent to the reflection shader as bgcolor.
     */
    public static float BGCOLOR_RED   = 1.0f;
    public static float BGCOLOR_GREEN = 1.0f;
    public static float BGCOLOR_BLUE  = 1.0f;

    /**
     * Drawable size used for the viewport, the projection aspect, tap pixel reads and the size of
     * captured bitmaps.
     */
    public static int framebufferWidth, framebufferHeight;

    /**
     * GLOBAL_MIN_Y is compared against Lepton.FLOOR_MIN_Y to decide whether reflection and shadow
     * may show.
     */
    public static float GLOBAL_MIN_Y = 0, GLOBAL_MAX_Y = 0;
    /**
     * Near and far planes as computed before any VR override in buildProjection.
     */
    public static float FOG_ZNEAR, FOG_ZFAR;

    /**
     * Pixels subtracted from the framebuffer height for the viewport and aspect ratio; forced to 0
     * whenever TANGO_2_ENABLED is set.
     */
    public static int        TOOLBAR_HEIGHT=37;

    /**
     * MODEL_TO_LOAD is the pending model path consumed by loadModel; MODEL_LOADED keeps the last
     * name passed to load3DModel.
     */
    public static String MODEL_TO_LOAD = null, MODEL_LOADED = null;

    private static int       MODEL_TO_LOAD_NEXT_FRAME = 0;

    /**
     * MODEL_LOADING is set by load3DModel and cleared at the end of a successful loadModel;
     * MODEL_TO_UNLOAD asks onDrawFrame to run unloadModel.
     */
    public static boolean   MODEL_LOADING = false, MODEL_TO_UNLOAD = false;

    private static boolean REPORT_UNLOADED = false;

    /**
     * Cleared by unloadModel after it captures the page-transition bitmap; a real unload waits
     * until this is true again.
     */
    public static boolean ALLOWED_TO_UNLOAD = true;

    /**
     * Reset at the start of every render() call, so the reflection uniforms are uploaded at most
     * once per call.
     */
    private static boolean reflectionParSet = false;

    /**
     * Makes initRender probe texture compression support only on the first frame.
     */
    public static boolean firstDraw = true;

    /**
     * Incremented once per frame in initRender and reset to 0 on model load and unload; VR
     * recentering uses frame 0 and the VR display event uses frame 60.
     */
    public static int        frameNo = 0;
    public static int        modelNo = 0;
    /**
     * Filled by LeptonHotspot.readPixelBuffer and wrapped into a framebufferWidth x
     * framebufferHeight ARGB bitmap for page transitions.
     */
    public static int[]      PIXEL_BUFFER = null;

    private Context           context;

    /**
     * Countdown of screenshots; each frame with a positive value decrements it and captures with
     * the remaining count as index.
     */
    public static int        CAPTURE_SCREENSHOT=0;

    /**
     * Reused pool of translucent batches: alphaBatchCount is the logical size, and entries past it
     * are stale and are overwritten by copy instead of reallocated each frame.
     */
    private static Vector<AlphaBatch> alphaBatches = new Vector<AlphaBatch>();
    private static int alphaBatchCount = 0;

    /**
     * Same pooling as alphaBatches, for batches drawn by the two-pass fading path.
     */
    private static Vector<AlphaBatch> fadingBatches = new Vector<AlphaBatch>();
    private static int fadingBatchCount = 0;

    /**
     * -1 means not yet known; renderFading reads the current depth function from GL once and
     * restores it after its GL_EQUAL pass.
     */
    public static int[]      defaultDepthFunc = {-1};

    /**
     * False means hotspot detection is still owed for the current stable period; set true once
     * renderHotspots has run.
     */
    static boolean HOTSPOTS_DETECTION_DONE = true;
    /**
     * Normalized tap position, with -1 meaning no double tap pending; isSceneStable treats any
     * value >= 0 as an unfinished zoom.
     */
    public static float DOUBLE_TAP_X = -1, DOUBLE_TAP_Y = -1;
    public static boolean INITIATE_DOUBLE_TAP_ZOOM = false;
    /**
     * Two one-int slots holding a packed RGBA pixel: [0] is read right after the clear, [1] after
     * the scene is drawn.
     */
    public static int[][]       DOUBLE_TAP_RGBA = new int[2][1];

    private static int benchmarkingFrameNo = 0;
    private static final int benchmarkingRunLength = 1000;
    private static double benchmarkingRunStartTime = 0;
    /**
     * Index of the vertex buffer last bound by setGlobalBufferObject; -1 makes the first call
     * always bind.
     */
    public static int currentVBO = -1;

    public static boolean RENDERING_PAUSED = false;
    /**
     * Frames seen since pause() started; the first two still render, and later ones return early.
     */
    public static int RENDERING_PAUSED_FRAME = 0;

    private float[] PREV_MODELVIEW_MATRIX = new float[16];

    /**
     * Cleared each frame in initRender, filled during rendering, then turned into a
     * trackHotspots(...) event after the frame.
     */
    public static StringBuilder trackedHotspotsList = null;
    public static int trackCount = 0;
    /**
     * Last event fired, so an unchanged tracking list does not fire the same event every frame.
     */
    private static String lastTrackedEvent = "";

    public static int touchEventCount = 0;

    public static boolean ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = false;

    /**
     * Decremented on every renderModel: at 1 the scene is marked unstable, and at 0 hotspot
     * detection is forced whatever the stability.
     */
    public static int DETECT_HOTSPOTS_ON_FRAME = -1;
    /**
     * Set to 2 while a script runs, so min/max Y is recomputed for up to two more
     * shadow/reflection frames after the script stops.
     */
    private int AFTER_SCRIPT_FINISHED = 0;

    /**
     * Fraction of camera distance used as a lower bound for the near plane outside AR;
     * setCameraNearPlane clamps it to >= 0.
     */
    public static float CAMERA_NEAR_PLANE = 0;

    /**
     * INIT_RENDER_DEPTH is promoted to RENDER_DEPTH at the start of the next frame; RENDER_DEPTH
     * requests one depth-for-measure render and also keeps depth writes on in the alpha passes.
     */
    public static boolean RENDER_DEPTH = false, INIT_RENDER_DEPTH = false;

    private FloorShadow shadow = new FloorShadow();

    /**
     * One-shot request to read back the rendered frame into the page-transition bitmap.
     */
    public static boolean CAPTURE_SCREEN = false;

    /**
     * reflectionFadingAlpha scales reflection strength near the angle threshold;
     * zoomReflectionFade below 0.1 skips reflection uniforms, and at 0 hides reflection.
     */
    public static float reflectionFadingAlpha = 1;
    public static float zoomReflectionFade = 1;

    /**
     * RENDER_SHADOW makes buildProjection skip the principal-point translation;
     * INIT_SCRIPT_RUNNING holds back rendering until the init script finishes.
     */
    public static boolean RENDER_SHADOW = false, INIT_SCRIPT_RUNNING = false;

    public static float[] TEMP_MATRIX = new float[16];

    public static boolean FLOOR_CHECK_DISABLED = false;

    /**
     * True only while Lepton.SCENE.render() draws the mirrored floor pass inside render().
     */
    public static boolean REFLECTION_PASS= false;

    /**
     * REFLECTION_PAR holds [sqrt(alpha), start, end], with a default alpha of 0.5; reflectionPar
     * holds the linear ramp coefficients derived from it by calcReflectionPar.
     */
    public static float[]    REFLECTION_PAR = { (float)Math.sqrt(0.5), 0, 0.3f },
                             reflectionPar = new float[4];

    /**
     * Reset each frame in initRender and printed in the FPS log line.
     */
    public static int MATRIX_MULT_COUNT=0;

    /**
     * Global scene opacity from setSceneAlpha: 0 skips all drawing in renderModel, and only
     * exactly 1 lets floor parameters be prepared.
     */
    public static float FADE_ALL_ALPHA = 1;

    public LeptonRenderer(Context context) {
	super(context);

        this.context=context;

	// The client version and config chooser must be set before setRenderer, because GLSurfaceView
	// rejects them once its render thread exists.
	setEGLContextClientVersion(2);


        // Nexus 7 devices need a special EGL configuration
        if (Lepton.MULTISAMPLING && Build.MODEL.indexOf("Nexus 7")!=-1) {

            // The 2013 Nexus 7 gets a plain RGBA8888/24-bit depth config with multisampling
            // switched off; other Nexus 7 models go through chooseConfig below.
            if (Lepton.NEXUS_7_2013) {
                Log.w(TAG,"Nexus-7 2013");

                setEGLConfigChooser(8,8,8,8,24,0);
                getHolder().setFormat(PixelFormat.RGBA_8888);

                Lepton.MULTISAMPLING = false;
            }
            else {
                Log.w(TAG,"Tegra-3 Nexus-7");

                setEGLConfigChooser(this);
            }
        }
        else {
            // Every other device uses an 8-bit RGBA, 24-bit depth, no-stencil config, so the
            // multisampling flag is cleared to match.
            setEGLConfigChooser(8,8,8,8,24,0);
            Lepton.MULTISAMPLING = false;
        }

	if (!Lepton.PRODUCTION)
       	setDebugFlags(DEBUG_CHECK_GL_ERROR);

        // setRenderer starts the GL thread; setRenderMode and requestRender below only work after
        // it.
        setRenderer(this);
        // Asks GLSurfaceView to keep the EGL context, and with it shaders and buffers, across
        // onPause where the device allows.
        setPreserveEGLContextOnPause(true);

        if (Lepton.TEST_WEBGL)
            setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        else  {
            Log.d(TAG,"leptonRenderer.setRenderMode("+Lepton.RENDERMODE+")");

            setRenderMode(Lepton.RENDERMODE);

            // In on-demand mode nothing draws until requested, so one frame is requested here and
            // onDrawFrame keeps requesting more.
            if (Lepton.RENDERMODE==GLSurfaceView.RENDERMODE_WHEN_DIRTY)
	        requestRender();
        }
    }

    /*------------------------------------------------------------*\
     *
     * Stop rendering.
     *
    \*------------------------------------------------------------*/

    public void stop() {
        // Only sets flags; the actual unload happens on the next frame on the GL thread.
        STOPPED = true;

        if (Lepton.MODEL!=null)
            MODEL_TO_UNLOAD = true;
    }

    private boolean STOPPED = false;

    /*------------------------------------------------------------*\
     *
     * Choose an RGB565 config with 16-bit depth and NVIDIA
     * coverage sampling antialiasing.
     *
    \*------------------------------------------------------------*/

    public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
	int[] num_config = new int[1];
	final int numConfigs = 128;
	EGLConfig [] configs = new EGLConfig[numConfigs];

    	// The first call with no attribute list only reports the number of available configs into
    	// num_config.
    	egl.eglChooseConfig(display, null, configs, 0, num_config);

// Attribute tokens of the NV coverage-sample EGL extension, which EGL10 has no constants for.
final int EGL_COVERAGE_BUFFERS_NV     = 0x30E0;
final int EGL_COVERAGE_SAMPLES_NV     = 0x30E1;

	int configSpec[]={ EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8, EGL10.EGL_DEPTH_SIZE, 24, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			   EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 5, EGL10.EGL_NONE };

	// Asks for RGB565 color, 16-bit depth, ES 2 support and one coverage buffer with 5 coverage
	// samples.
	int configSpecNexus7[] = { EGL10.EGL_RED_SIZE, 5, EGL10.EGL_GREEN_SIZE, 6, EGL10.EGL_BLUE_SIZE, 5, EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
			   EGL_COVERAGE_BUFFERS_NV, 1, EGL_COVERAGE_SAMPLES_NV, 5, EGL10.EGL_NONE };

	// Up to configs.length matches come back in EGL's sort order, and the first is returned; with
	// no match, configs[0] stays null.
	egl.eglChooseConfig(display, configSpecNexus7, configs, configs.length, num_config);

	return(configs[0]);
    }

    protected void onDraw(Canvas canvas) {
        // Drawing happens in onDrawFrame on the GL thread; this override only logs.
        Log.w(TAG,"onDraw");
    }

    public void onSurfaceCreated(GL10 gl,EGLConfig config) {
        Log.w(TAG, "onSurfaceCreated gl="+gl);

	// A different GL object means a new context, so shader programs are rebuilt before the
	// reference is stored.
	if (Lepton.gl!=gl)
	    Shaders.loadPrograms();

        Lepton.gl=gl;
    }

    public void onSurfaceChanged(GL10 gl,int width,int height){
        Log.w(TAG, "onSurfaceChanged gl="+gl+" "+width+"x"+height);
 
	if (Lepton.gl!=gl)
	    Shaders.loadPrograms();

	Lepton.gl=gl;

        // On Kindle Fire the size is stored here, and layout work is posted to the UI thread
        // because views may only be touched there.
        if (Lepton.KINDLE_FIRE) {
            framebufferWidth = width;
            framebufferHeight = height;

            Lepton.activity.runOnUiThread(new Runnable() {
                                          public void run()
                                          {
                                              Lepton.kindleView.requestLayout();
                                              UI.setSize();
                                          }
            });
        }

        if (Lepton.ARCORE_ENABLED) {
            // ARCore needs the surface size to map its camera image onto the view.
            if (Lepton.ARCORE_DEVICE && Lepton.arcore != null)
               Lepton.arcore.setDisplayGeometry(width, height);
        }
    }

    private void captureScreenshot() {
        // Only called while the count is positive, so after the decrement it is >= 0; starting at
        // 3, frames capture indices 2, 1, 0.
        CAPTURE_SCREENSHOT--;

        if (CAPTURE_SCREENSHOT>=0)
            Screenshot.capture(CAPTURE_SCREENSHOT);
    }

    private void initRender() {
   
        // Per-frame bookkeeping runs once per frame; onDrawFrame calls this only outside VR or on
        // stereoPass 0.
        AudioPlayers.timer();

	if (LoadingIndicator.isVisible()) 
	    LoadingIndicator.hide();

	// A depth render requested between frames takes effect on this frame and is consumed in
	// renderModel.
	if (INIT_RENDER_DEPTH) {
	    RENDER_DEPTH = true;
	    INIT_RENDER_DEPTH = false;
	}

	// Statistics restart each frame, so the FPS log shows the last frame's triangle and batch
	// counts.
	Lepton.ALPHA_BATCH_COUNT=0;
	Lepton.BATCH_COUNT=0;
	Lepton.ALPHA_TRI_COUNT=0;
	Lepton.REFL_TRI_COUNT=0;
	Lepton.TRI_COUNT=0;
	MATRIX_MULT_COUNT = 0;
	frameNo++;

	if (firstDraw) {

	    if (Lepton.USE_COMPRESSED_TEXTURES) {
	        checkSupportedCompression();

                // Example: with ETC1 and DXT both present, DXT is cleared and ETC is used; with
                // neither, compressed textures are turned off.
                if (Lepton.ETC_SUPPORTED && Lepton.DXT_SUPPORTED)   // Prefer ETC over DXT
                    Lepton.DXT_SUPPORTED = false;

                Lepton.USE_ETC_COMPRESSION = Lepton.ETC_SUPPORTED;

                if (!Lepton.ETC_SUPPORTED && !Lepton.DXT_SUPPORTED)
                    Lepton.USE_COMPRESSED_TEXTURES = false;

                Lepton.SUPPORTED_COMPRESSION_DETERMINED = true;
	    }

	    firstDraw = false;
	}

	Lepton.CURRENT_TIME = Lepton.getTime();

	if (Lepton.BENCHMARKING)
	   thetaIncrement+=0.5f;

	// Emptied before rendering so the list holds only this frame's tracked hotspots.
	if (trackedHotspotsList!=null)
            trackedHotspotsList.delete(0, trackedHotspotsList.length());

        if (VR.ACTIVE) {

            // frameNo restarts at each load, so this event fires once, 60 frames after a model
            // starts in VR.
            if (frameNo == 60) {
                UI.fireEvent("vrDisplayOn(true,Daydream)");
                Log.d(TAG, "vrDisplayOn(true,Daydream) event fired");
            }
        }

    }

    private void loadModel() {
        double t0 = Lepton.getTime();

        Log.d(TAG, "****** LeptonRenderer.loadModel called");

        // Runs on the GL thread from onDrawFrame, only when no unload is pending.
        UI.clearGlobalVar();

        Lepton.MODEL = new LeptonModel();

        Lepton.MODEL.load(MODEL_TO_LOAD);

	// Success is judged by Lepton.SCENE being set after load; on failure the model and request are
	// dropped so the load is not retried every frame.
	if (Lepton.SCENE == null) {
            Lepton.MODEL = null;
            MODEL_TO_LOAD = null;
        } else {
            Log.d(TAG, "****** LeptonRenderer.loadModel ended");

            if (Lepton.DETECT_FAKE_ALPHA)
                FakeAlpha.detectFakeAlpha();

            MODEL_TO_LOAD = null;

            // Run init script

	    LeptonScript.playScript(Lepton.INIT_SCRIPT_NAME, false, false);


            INIT_SCRIPT_RUNNING = true;

            // Counters restart so frame-based VR timing counts from this model.
            LeptonRenderer.frameNo = 0;
            LeptonRenderer.modelNo++;

            Lepton.SCENE.createChildrenArrays();

            Log.e(TAG, "********* MODEL LOADED ******** time = " + (int)((Lepton.getTime() - t0) * 1000) + " msec");

            UI.setSize();

            if (Lepton.BENCHMARKING) {
                benchmarkingRunStartTime = Lepton.getTime();
                benchmarkingFrameNo = 0;
            }
            Shaders.loadProperProgram();

            // MODEL_LOADING is cleared only on the success path.
            MODEL_LOADING = false;

        if (ScreenImageView.PAGE_TRANSITION_STARTED)
                ScreenImageView.interruptDelay();
        }
    }

    /**
     * The first call only captures the last 3D frame for the page transition and blocks unloading.
     * MODEL_TO_UNLOAD stays set, and the unload happens on a later frame once ALLOWED_TO_UNLOAD is
     * true again. The next model is not loaded before that.
     */
    private void unloadModel() {
		// bitmap3D being null limits this capture to once per transition;
		// LeptonHotspot.readPixelBuffer fills PIXEL_BUFFER from the frame just drawn.
		if (ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D && ScreenImageView.screenImageView.bitmap3D==null && (!Lepton.VR_ENABLED || !VR.REQUEST_VR_SWAP_TO)) {
			Log.d(TAG, "**************unloadModel readPixelBuffer started");
			LeptonHotspot.readPixelBuffer();
			ScreenImageView.screenImageView.bitmap3D = Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth,framebufferHeight, Bitmap.Config.ARGB_8888);
			Log.d(TAG, "**************unloadModel readPixelBUffer ended");
			CAPTURE_SCREEN = false;
			ALLOWED_TO_UNLOAD = false;
		}
		else if (ALLOWED_TO_UNLOAD) {
			Log.e(TAG, "******************** UNLOAD 3D MODEL *********************");

			LeptonAlphaSort.stop();
			Lepton.MODEL.unload();
			Lepton.MODEL = null;

			// The pools are emptied so stale AlphaBatch entries stop holding the unloaded model's
			// objects and materials.
			alphaBatches.clear();
			fadingBatches.clear();

			LeptonAlphaSort.release();
			// Clearing the flag here lets the load condition in onDrawFrame pass later in the same
			// frame, so a queued model can load right after this unload.
			MODEL_TO_UNLOAD = false;
			FADE_ALL_ALPHA = 1;

			LeptonTango2.startModelDisappearanceTime = 0;
			LeptonTango2.startModelAppearanceTime = 0;

			TouchController.initialize();
			VideoTexture.releaseAll();

			// Resetting frameNo restarts VR auto-recenter and the frame-60 event for the next
			// model.
			frameNo = 0;

			LeptonView.SCALE_THETA = 1.0f;
			LeptonView.THETA_RANGE_SET = false;

			ShaderPostProc.release();

			if (Fog.FOG_ENABLED)
				Fog.setFog(false, 0, 0, 0);
		}
    }

    /**
     * Scratch matrices; prepareTransforms uses tempMatr1 to hold the eye-transformed modelview
     * before copying it back.
     */
    public static float[] tempMatr=new float[16], tempMatr1=new float[16];

    /**
     * True when onDrawFrame is called with a null GL object, which this class treats as the VR
     * renderer's context.
     */
    public static boolean RENDERING_FOR_VR = false;

    /**
     * Built in buildProjection: principal-point shift and aspect scaling applied in front of the
     * square perspective.
     */
    public static float[] orientation = new float[16];

    private static float[] perspective = new float[16];

    /**
     * Consecutive frames judged stable; isSceneStable requires more than five.
     */
    private static int stableCount = 0;

    /*------------------------------------------------------------*\
     *
     * Main rendering function
     *
    \*------------------------------------------------------------*/

    public void onDrawFrame(GL10 gl) {

       	// The frame order is: AR/VR updates, pause handling and per-frame init, clear, tap
       	// sampling, model render, page capture, then unload, then load, then redraw and
       	// screenshot.
       	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 0");


        // The ARCore session advances before anything reads its camera pose or texture this frame.
        if (Lepton.ARCORE_ENABLED && Lepton.arcore != null) {
            if (Lepton.arcore.isActivated()) {
                Lepton.arcore.update();
            }
        }

        if (Lepton.VR_ENABLED) {
            LeptonVRImage.releaseReleased();
            LeptonTTS.checkForCompletion();
        }

        // Check if rendering with a different GL context

        boolean renderingForVR = (gl==null);

        // Logs only on a change between the normal and VR contexts, not every frame.
        if (RENDERING_FOR_VR!=renderingForVR) {
            if (!renderingForVR) {
                Log.w(TAG, "*****************************************");
                Log.w(TAG, "*     Rendering in Lepton context       *");
                Log.w(TAG, "*****************************************");
            }
            else {
                Log.w(TAG, "*****************************************");
                Log.w(TAG, "*     Rendering in Google VR context    *");
                Log.w(TAG, "*****************************************");
            }

            RENDERING_FOR_VR = renderingForVR;
        }

        // Head tracking is recentered on the first frame of each model when auto-recenter is on.
        if (RENDERING_FOR_VR && VR.AUTO_RECENTER && frameNo == 0)
          VR.thisVR.getGvrView().recenterHeadTracker();

        // Check if new VR params have arrived

        if (Lepton.VR_ENABLED && VR.FINISHED) {
                // New VR parameters need rebuilt shader programs before this frame draws.
                Shaders.loadPrograms();
                VR.FINISHED = false;
        }

        // Everything in this block runs once per frame: outside VR always, in VR only on the first
        // eye pass.
        if ((!VR.ACTIVE || VR.stereoPass == 0)) {
           double pduTime = 0, pduDur = 0, appDur = 0;

            if (Lepton.TANGO_DEVICE) {
                pduTime = LeptonTango2.startModelDisappearanceTime;
                appDur = LeptonTango2.MODEL_APPEARANCE_TIME;
            }

            // Tango disappearance fade: reverse=true drives FADE_ALL_ALPHA from 1 down to 0 over
            // MODEL_APPEARANCE_TIME.
            if (pduTime > 0 && Lepton.MODEL != null)
                setSceneAlpha(pduTime, pduDur, appDur, true);

            // During recording the scene stays hidden for NO_3D_TIME, then fades in over
            // APPEARANCE_TIME.
            if (VideoRecorder.RECORDING)
                setSceneAlpha(VideoRecorder.recordingStartTime, VideoRecorder.NO_3D_TIME, VideoRecorder.APPEARANCE_TIME, false);

            if (Lepton.TANGO_2_ENABLED) {
                TOOLBAR_HEIGHT = 0;
            }

        // After pause() the next two frames still render; from the third, the frame returns here
        // after flushing queued UI commands.
        if (RENDERING_PAUSED && !VR.ACTIVE) {

            // The timestamps are reset to now, so time deltas after the resume start here rather
            // than before the pause.
            if (Lepton.getTime() > RENDERING_PAUSE_END_TIME) {
                RENDERING_PAUSED = false;

                Lepton.LAST_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();
                LeptonScript.continueScript(false);

                Log.w(TAG, "***** Rendering resumed");
            }
            else {
                ++RENDERING_PAUSED_FRAME;

                if (RENDERING_PAUSED_FRAME > 2) {
                    if (UI.USE_COMMAND_QUEUE)
                        UI.execPostponed();

                    return;
                }
            }
        }

        if (Gradient.animationInProgress)
            Gradient.setAnimatedGradient();

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 1");

	if (Lepton.POST_PROC_SHADERS) {
            ShaderPostProc.handleCommands();

            if (ShaderPostProc.RELOAD_MAIN) {
                Log.w(TAG, "LeptonRenderer calls Shaders.reloadMain");
                Shaders.reloadMain();
                ShaderPostProc.RELOAD_MAIN = false;
            }

            ShaderPostProc.setPostShaderParams();
        }

	// Called inside the once-per-frame block so frameNo and the counters advance once per stereo
	// pair.
	initRender();
     }

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 2");

	// Draws the background (color, gradient or AR camera image) and clears depth before any model
	// pass.
	clear(true);

	// Check if double tap zoom request is pending

	if (INITIATE_DOUBLE_TAP_ZOOM) {
	    // The tap pixel is sampled now, after the background but before the model, so
	    // isTapOnObject can later tell whether the model covered it.
	    DOUBLE_TAP_X = TouchController.touchx[0];
	    DOUBLE_TAP_Y = TouchController.touchy[0];
            getTapRGBA(0);
	}

        // Check if new url has arrived

        if (Lepton.FILENAME_FROM_URL != null && !UI.loading && Lepton.MODEL!=null)
            MODEL_TO_UNLOAD = true;

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3");

	// While ARCore is still initializing, model drawing, capture, unload, load and redraw requests
	// are all skipped.
	if (!Lepton.ARCORE_ENABLED || Lepton.arcore == null || !Lepton.arcore.isInitializing()) {

	    if (Lepton.MODEL!=null) renderModel();

            if (Lepton.ARCORE_ENABLED && Lepton.arcore != null) {
                if (Lepton.arcore.isActivated())
                    Lepton.arcore.renderTexture(true);
            }

	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 4");

	    // Check the need to capture bitmap for page transitions (flying door)

	    if (ScreenImageView.PAGE_TRANSITIONS && ScreenImageView.CAPTURE_3D) {
		// Reads back the model frame just drawn for the flying-door page transition; the flag is
		// cleared even when no model exists.
		if (CAPTURE_SCREEN) {

		    if (Lepton.MODEL != null) {
			LeptonHotspot.readPixelBuffer();
			ScreenImageView.screenImageView.setBitmap3D(Bitmap.createBitmap(PIXEL_BUFFER, framebufferWidth, framebufferHeight, Bitmap.Config.ARGB_8888));
		    }

		    CAPTURE_SCREEN = false;
		}
	    }

	    // After unloading, the back buffer is cleared again so this frame shows the background and
	    // not the model just drawn.
	    if (MODEL_TO_UNLOAD && Lepton.MODEL!=null) {
	         unloadModel();

                clear(true);

                if (Lepton.VR_ENABLED)
                  LeptonVRImage.deleteAllVRImages();

	        // VR context swaps happen only after an unload, and only when a swap to or from VR was
	        // requested.
	        if (Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_TO) {
		    Log.w(TAG,"***** Gradient.release()");
		    Gradient.release();
	            VR_Activity.activate(true,"product");
		}

	        if (Lepton.VR_ENABLED && VR.REQUEST_VR_SWAP_BACK) {
                    Log.w(TAG,"***** Gradient.release()");
		    Gradient.release();
                    Log.w(TAG,"LeptonRenderer VR_Activity.activate(false,null)");
                    VR_Activity.activate(false,null);
		}
	    }

	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 5");

	    // URL loading is asynchronous and requires UI thread

	    if (Lepton.FILENAME_FROM_URL != null && ! UI.loading) 
	        loadFromURL();

	    // Logs the load request and the state that can hold it back.
	    if (MODEL_TO_LOAD!=null)
	        Log.d(TAG, "MODEL_TO_LOAD="+MODEL_TO_LOAD+" Lepton.INSTART_MODE="+Lepton.INSTART_MODE+" UI.DOCUMENT_BASE_URI="+UI.DOCUMENT_BASE_URI);

            // Loads only with no unload pending, with a document base URI when INSTART_MODE is on,
            // and in the context that matches VR.ACTIVE; a request made in VR waits until
            // rendering happens in the VR context.
            if ((MODEL_TO_LOAD != null) && !MODEL_TO_UNLOAD && (!Lepton.INSTART_MODE || (UI.DOCUMENT_BASE_URI != null)) && RENDERING_FOR_VR == VR.ACTIVE) 
	        loadModel();

	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 6");

	    // In on-demand mode each frame asks for the next one, which makes drawing continuous
	    // except in AR mode or while Tango initializes.
	    if (Lepton.RENDERMODE==GLSurfaceView.RENDERMODE_WHEN_DIRTY && !Lepton.ARMode() && (Lepton.tango == null || !Lepton.tango.isInitializing()))
               requestRender();

	    // One screenshot per frame until the countdown reaches 0.
	    if (CAPTURE_SCREENSHOT > 0)
                captureScreenshot();

	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 7");

            // The JS tick runs once per stereo pair, on the second eye.
            if (Lepton.VR_ENABLED && VR.ACTIVE && VR.stereoPass == 1)
                UI.execute("window.leptonTick&&window.leptonTick()");

	    if (UI.USE_COMMAND_QUEUE)
	        UI.execPostponed();
        }
    }

    /**
     * Synchronized on the view. It steps scripts, runs hotspot detection when due, draws the
     * opaque scene, then fading and translucent batches, VR overlays and hotspots, and finally
     * per-frame UI events, benchmark and FPS output.
     */
    private synchronized void renderModel() {

	// Scripts advance only once per frame, on the first eye in VR.
	if ((!VR.ACTIVE || VR.stereoPass==0) && LeptonScript.isRunning()) {

	    LeptonScript.performScript();

                // While a script still runs, AFTER_SCRIPT_FINISHED is rearmed to 2, giving two
                // extra min/max Y updates after it ends.
                if (LeptonScript.isRunning())
                    AFTER_SCRIPT_FINISHED = 2;

	    // No drawing happens until the init script from loadModel completes; then queued UI
	    // commands run and renderingStarted fires once.
	    if (INIT_SCRIPT_RUNNING) {

		if (LeptonScript.isRunning())
		    return;
		else
		    INIT_SCRIPT_RUNNING = false;

		UI.execPostponed();

		 UI.fireEvent("renderingStarted");

		Log.d(TAG, "renderingStarted event fired");
	    }

	    // Reset only Model View matrix.

            MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);

	    // Scene Y bounds are refreshed after the script may have moved objects.
	    LeptonObject.getMinMaxY();
	}

	// Reflection and shadow visibility depend on camera angle and are recomputed every non-VR
	// frame.
	if (!VR.ACTIVE) {
	    if (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED)
		updateReflectionVisibility();
	}

	// A value that keeps going below 0 never matches 1 or 0, so only an explicit request triggers
	// forced detection.
	DETECT_HOTSPOTS_ON_FRAME--;

	if (DETECT_HOTSPOTS_ON_FRAME==1) // just before hotspot detection
            UI.setSceneStable(false);

	// Detect hotspots once the scene is stable or when detection is requested for this frame.


	if (!isSceneStable() && DETECT_HOTSPOTS_ON_FRAME!=0 || Lepton.ARMode() || Lepton.ARCoreMode() || VR.ACTIVE) {
	    // && binds tighter than ||: detection is off when the scene is unstable and not forced
	    // this frame, or in any AR, ARCore or VR mode. isSceneStable is the first operand, so
	    // stableCount advances on every call.
	    Lepton.DETECT_HOTSPOTS = false;
	    HOTSPOTS_DETECTION_DONE = false;
	}
	else if (LeptonHotspot.hotspotCount>0 && ((!HOTSPOTS_DETECTION_DONE && !LeptonScript.isRunning()) || DETECT_HOTSPOTS_ON_FRAME==0)) {
	    // Detection runs once per stable period after scripts stop, or when forced on this frame,
	    // and only if hotspots exist.
	    HOTSPOTS_DETECTION_DONE = true;

            LeptonView.CAMERA_SNAPPED = false;

	    Shaders.useProgram(0);

	    renderHotspots();

	    // When visualizing, the hotspot render is left on screen and DONE stays false, so
	    // detection repeats each frame and the normal scene is not drawn.
	    if (!Lepton.VISUALIZE_RENDERED_HOTSPOTS)
	        UI.setSceneStable(true);
	    else {
	        HOTSPOTS_DETECTION_DONE = false;
	        return;
	    }
	} else UI.setSceneStable(true);

	// Render 3D scene

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.0");

	if (!VR.ACTIVE) {
	    // A requested depth-for-measure render happens once, then the flag is cleared.
	    if (RENDER_DEPTH) {
	        DepthMap.renderDepthForMeasure();
	        RENDER_DEPTH = false;
	    }

	    // Set up floor parameters for render-on-texture pass

	    if (!VideoRecorder.RECORDING && (FADE_ALL_ALPHA==1))
	        shadow.prepareFloorParameters();

	    // Y bounds are only refreshed while a script runs or for the two frames after it.
	    if (Lepton.SHADOW_ENABLED || Lepton.REFLECTION_ENABLED) {

	            if (LeptonScript.isRunning() || AFTER_SCRIPT_FINISHED > 0) {
	                LeptonObject.getMinMaxY();
	                AFTER_SCRIPT_FINISHED--;
                }

	        if (Lepton.SHADOW_VISIBLE && !Lepton.RENDER_ALPHA_ONLY) shadow.prepare();
	    }

            // While Tango initializes the scene counts as unstable, which keeps hotspot detection
            // off.
            if (Lepton.TANGO_2_ENABLED && Lepton.tango != null && Lepton.tango.isInitializing())
               UI.setSceneStable(false);
	}


	// At FADE_ALL_ALPHA 0 the whole scene, including VR overlays and the per-frame events below,
	// is skipped.
	if (FADE_ALL_ALPHA!=0) {
	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1");

	    Shaders.useProgram(0);

	    if (Fog.FOG_ENABLED)
   	      Fog.setFogPar(false, false);

	    // Opaque geometry is drawn first; translucent and fading batches are queued during this
	    // call and drawn afterwards.
	    render();

	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.2");

           // VR images get an opaque pass here (true) and a blended pass after the alpha batches
           // (false).
           if (Lepton.VR_ENABLED && VR.ACTIVE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS) {
              LeptonVRImage.renderImages(true);
            }

            if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.3");

	    // Fading batches are drawn before the translucent ones, so their depth prepass is in place
	    // when alpha blending starts.
	    if (fadingBatchCount > 0)
	        renderFading();

	    if (alphaBatchCount > 0)
	        renderAlpha();

            if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.4");

            if (Lepton.VR_ENABLED && VR.ACTIVE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS) {

	           LeptonVRImage.renderImages(false);

                   if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.5");

	           if (Lepton.VR_HOTSPOTS_VISIBLE) {

	              // VR hotspots blend over the scene without writing depth, so they do not hide
	              // each other; both states are restored afterwards.
	              GLES20.glEnable(GLES20.GL_BLEND);
       	              GLES20.glDepthMask(false);

                      if (LeptonHotspot.VR_HOTSPOT_VISIBLE) {
                                if (VR.PRODUCT_TOUR_MODE)
                                    LeptonHotspot.recalcSize();

                                for (int i = 0; i < Lepton.hotspots.size(); i++)
                                    Lepton.hotspots.elementAt(i).render(true);
                      }

	              GLES20.glDisable(GLES20.GL_BLEND);
	              GLES20.glDepthMask(true);
	           }

                   if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.6");

                   }

	            if (Lepton.VR_ENABLED && VR.ACTIVE && !RENDER_DEPTH && !Lepton.DETECT_HOTSPOTS)
	               VR_Controller.render(VR.stereoPass);

        if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.7");

	    if (!VR.ACTIVE || VR.stereoPass==0) {
                // A pending double tap zooms only if the tapped pixel changed between clear and
                // scene, meaning an object was hit; either way the request ends here.
                if (DOUBLE_TAP_X > 0) {
                    if (isTapOnObject()) // else cancel the double-tap
                        LeptonView.CAMERA.doubleTapZoom(DOUBLE_TAP_X, DOUBLE_TAP_Y);

                    DOUBLE_TAP_X = DOUBLE_TAP_Y = -1;

                    INITIATE_DOUBLE_TAP_ZOOM = false;
                }

	        if (Lepton.VISUALIZE_HOTSPOTS)
                        for (int i=0; i<Lepton.hotspots.size(); i++)
                            Lepton.hotspots.elementAt(i).render(false);


                // Example: 1000 frames in 12.5 s give 80.0 FPS; the value is truncated to two
                // decimals, so 80.1234 is logged as 80.12.
                if (Lepton.BENCHMARKING) {
                    benchmarkingFrameNo++;

                    if (benchmarkingFrameNo == benchmarkingRunLength) {
                        double averageFPS = (double)benchmarkingRunLength / (Lepton.getTime() - benchmarkingRunStartTime);

                        averageFPS = (int)(100*averageFPS)/100.0;

                        Log.e(TAG, "Average "+averageFPS+" FPS");

                        benchmarkingFrameNo = 0;
                        benchmarkingRunStartTime = Lepton.getTime();
                    }
                }

                if (trackedHotspotsList!=null) {
                    if (trackedHotspotsList.length() > 0) {
                        // The builder's last character is dropped and the rest wrapped, so "AB"
                        // becomes "trackHotspots(A)".
                        trackedHotspotsList = trackedHotspotsList.delete(trackedHotspotsList.length() - 1, trackedHotspotsList.length());
                        trackedHotspotsList.insert(0, "trackHotspots(");
                        trackedHotspotsList.append(")");

                        String event = trackedHotspotsList.toString();

                        // The event fires only when the list differs from the last one fired.
                        if (!event.equals(lastTrackedEvent)) {
                            UI.fireEvent(event);

                            lastTrackedEvent = event;
                        }
                    }

                    trackCount++;

                }

                UI.postGlobalVar();
	    }

	    // In VR frames are counted on the second eye, so each stereo pair counts once;
	    // touchEventCount also restarts each second.
	    if (Lepton.SHOW_FPS && (!VR.ACTIVE || VR.stereoPass==1)) {
	        FPS++;

	        long t = Lepton.getTimeSeconds();

	        if (t != lastSecond) {
	            Log.e(TAG, FPS + " FPS. " + Lepton.TRI_COUNT +  " triangles. " + Lepton.REFL_TRI_COUNT +  " refl.tris. " + Lepton.ALPHA_TRI_COUNT + " alpha tris. " +
			  Lepton.BATCH_COUNT + " batches. "+ Lepton.ALPHA_BATCH_COUNT +" alpha batches. " + MATRIX_MULT_COUNT + " matr.mults.");
	            Lepton.ALPHA_SORT_COUNT=0;

	            lastSecond=t;

	            touchEventCount = 0;

	     	    FPS = 0;
	        }
	    }
	    if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.8");
	}
    }

    private void loadFromURL() {
	Log.e(TAG,"Lepton.FILENAME_FROM_URL 0 ="+Lepton.FILENAME_FROM_URL);

	// The field is cleared before posting, so later frames do not post the same load again; the
	// load itself runs on the UI thread.
	final String file = Lepton.FILENAME_FROM_URL;
	Lepton.FILENAME_FROM_URL = null;

	Lepton.activity.runOnUiThread(new Runnable() {
					  public void run() {Log.e(TAG,"loadFileFromURL ="+file);
							      Lepton.ui.load( file ); } });
    }

    public static void clear(boolean bgcolor) {

	// The default clears color and depth; AR camera images or a gradient shrink the mask to depth
	// only, or to nothing.
	int clearMask=GLES20.GL_COLOR_BUFFER_BIT|GLES20.GL_DEPTH_BUFFER_BIT;

         if (Lepton.TANGO_2_ENABLED && Lepton.tango != null && Lepton.tango.isActivated()) {

             // When Tango supplies a camera texture and a model exists, the texture replaces the
             // color clear; otherwise color clears to transparent black.
             if (Lepton.tango.useTexture() && Lepton.MODEL!=null) {
    
	     Lepton.tango.renderTexture();
	         clearMask = GLES20.GL_DEPTH_BUFFER_BIT;
             } else GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
         } else if (Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isActivated())
                {
                Lepton.arcore.renderTexture(false);
                clearMask = GLES20.GL_DEPTH_BUFFER_BIT;

                } else if (bgcolor) {

	    if (Gradient.IS_SET) {
		Gradient.render();

		// The gradient is drawn as the background, so color is not cleared; depth is cleared only
		// if CLEAR_DEPTH_ON_GRAD is set, and a mask of 0 skips glClear.
		clearMask = Lepton.CLEAR_DEPTH_ON_GRAD ? GLES20.GL_DEPTH_BUFFER_BIT : 0;
	    }
	    else
	        GLES20.glClearColor(BGCOLOR_RED, BGCOLOR_GREEN, BGCOLOR_BLUE, 1.0f);
	    }
	    else GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);

	// With bgcolor false the clear is transparent black, which renderHotspots uses as its empty
	// background.
	if (clearMask!=0)
	    GLES20.glClear(clearMask);
    }

    public static void setGlobalBufferObject(int bufferID, boolean forceRebind) {
	// Each vertex is 8 interleaved floats (32 bytes): position at offset 0, texture coordinates at
	// 12 and normal at 20, on attribute locations 0, 1 and 2.
	final int bytesPerFloat = 4;

	// position (3) + texture coordinates (2) + normal (3)
	final int stride = 8 * bytesPerFloat;
    
	// Rebinding is skipped when the same buffer is already current; forceRebind is for callers
	// whose other GL calls may have changed the bindings.
	if (forceRebind || currentVBO != bufferID) {
	    GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[bufferID]);
    
	    GLES20.glEnableVertexAttribArray(0);
	    GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);

	    GLES20.glEnableVertexAttribArray(1);
	    GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 3*bytesPerFloat);
    
	    GLES20.glEnableVertexAttribArray(2);
	    GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 5 * bytesPerFloat);

	    currentVBO = bufferID;
	}
    }

    private void renderHotspots() {

	// Re-read on every detection so a UI property change applies to the next pass.
	ALLOW_HOTSPOTS_BEHIND_TRANSLUCENT = UI.getBooleanProp("hotspots-behind-translucent", false);

	if (LeptonHotspot.USE_FBO)
	    LeptonHotspot.setFBO(); 

	// Dithering is turned off so the colors written in the detection pass are not altered.
	GLES20.glDisable(GLES20.GL_DITHER);
    
	clear(false);

	// Render the scene for hotspot detection
    
	Lepton.DETECT_HOTSPOTS=true;

	// Depth writes are forced on because an earlier alpha pass may have left them off.
	GLES20.glDepthMask(true);

	render();   

	// Reads the detection render right after it is drawn, before anything else overwrites the
	// buffer.
	LeptonHotspot.getHotspotsObjects();

	// GT-P5113 needs the scene to be rendered a second time
    
	if (Build.MODEL.equals("GT-P5113")) {
	    // On this device model the detection scene is drawn a second time after another clear.
	    clear(false);  
	    render();  
	}

	Lepton.DETECT_HOTSPOTS=false;

	// Hotspots are drawn after DETECT_HOTSPOTS is cleared, then visible ones are found and
	// reported to the UI.
	LeptonHotspot.renderHotspots(false);

	LeptonHotspot.findVisibleHotspots();
	UI.reportVisibleHotspots();

	// Restore proper state of the buffers.
    
	if (LeptonHotspot.USE_FBO) 
	    LeptonHotspot.resetFBO();
	
	// Unless visualizing, the buffers are cleared with the normal background, so the detection
	// render is not shown.
	if (!Lepton.VISUALIZE_RENDERED_HOTSPOTS)
	    clear(true);       // Restore clear color to the proper basic
    }

     private void printInfo() {
        String OGLES_Version = GLES20.glGetString( GLES20.GL_VERSION );
        String DeviceName = GLES20.glGetString( GLES20.GL_RENDERER );
        String ExtensionList = GLES20.glGetString( GLES20.GL_EXTENSIONS );

	Log.w(TAG,"Opengl ES version: " + OGLES_Version);
	Log.w(TAG,"Device Name: " + DeviceName);

	String[] ext = ExtensionList.split(" ");

	boolean DXT_SUPPORTED=false;

	for (int i=0; i<ext.length;i++) {

	    Log.w(TAG,"Supported Extension: "+ext[i]);

	    if (ext[i].indexOf("texture_compression_dxt1")!=-1)
		DXT_SUPPORTED=true;
	}

	boolean ETC_SUPPORTED = ETC1Util.isETC1Supported();

	Log.w(TAG,"DXT Supported: "+DXT_SUPPORTED);
	Log.w(TAG,"ETC1 Supported: "+ETC_SUPPORTED);

	int[] params=new int[100];

        GLES20.glGetIntegerv(GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS, params, 0);

	Log.w(TAG,"GL_MAX_VERTEX_UNIFORM_VECTORS: "+params[0]);

	GLES20.glGetIntegerv(GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS, params, 0);

	Log.w(TAG,"GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS: "+params[0]);

	GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_IMAGE_UNITS, params, 0);

	Log.w(TAG,"GL_MAX_TEXTURE_IMAGE_UNITS: "+params[0]);

	GLES20.glGetTexParameteriv(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES11Ext.GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES, params, 0);

	Log.w(TAG,"GL_REQUIRED_TEXTURE_IMAGE_UNITS_OES: "+params[0]);

	float[] fparams=new float[100];

	GLES20.glGetFloatv(GLES20.GL_DEPTH_RANGE, fparams, 0);

	Log.w(TAG,"GL_DEPTH_RANGE: "+fparams[0]+" .. "+fparams[1]);

	GLES20.glGetIntegerv(GLES20.GL_RED_BITS, params, 0);

	Log.w(TAG,"GL_RED_BITS: "+params[0]);

	GLES20.glGetIntegerv(GLES20.GL_ALPHA_BITS, params, 0);

	Log.w(TAG,"GL_ALPHA_BITS: "+params[0]);

	GLES20.glGetIntegerv(GLES20.GL_DEPTH_BITS, params, 0);

	Log.w(TAG,"GL_DEPTH_BITS: "+params[0]);
   }

    public void checkSupportedCompression() {
	String ExtensionList = GLES20.glGetString( GLES20.GL_EXTENSIONS );

	String[] ext = ExtensionList.split(" ");

	// Starts false and is set only if a listed extension contains element_index_uint;
	// NEVER_USE_INDEX_BUFFER then overrides it.
	LeptonAlphaSort.USE_INDEX_BUFFER=false;

	for (int i=0; i<ext.length;i++) {
	    Log.d(TAG, "Supported Extension: " + ext[i]);

	    // Matches are substrings of each space-separated extension name; these flags are only ever
	    // set true here, never cleared.
	    if ((ext[i].indexOf("texture_compression_dxt1") != -1) || (ext[i].indexOf("texture_compression_s3tc") != -1))
		Lepton.DXT_SUPPORTED = true;

	    if (ext[i].indexOf("texture_compression_pvrtc") != -1)
		Lepton.PVR_SUPPORTED = true;

	    if (ext[i].indexOf("element_index_uint") != -1)
		LeptonAlphaSort.USE_INDEX_BUFFER = true;
	}	

	if (LeptonAlphaSort.NEVER_USE_INDEX_BUFFER)
	    LeptonAlphaSort.USE_INDEX_BUFFER=false;

	// ETC1 support comes from the platform helper rather than the extension string.
	Lepton.ETC_SUPPORTED = ETC1Util.isETC1Supported();

	Log.w(TAG, "PVRTC Supported: " + Lepton.PVR_SUPPORTED);
	Log.w(TAG, "DXT   Supported: " + Lepton.DXT_SUPPORTED);
	Log.w(TAG, "ETC1  Supported: " + Lepton.ETC_SUPPORTED);
	Log.w(TAG, "Alpha Sort with Index Array: "+LeptonAlphaSort.USE_INDEX_BUFFER);
    }

    private void renderAlpha() {
       // SKIP turns off all translucent drawing.
       if (LeptonAlphaSort.SKIP)
           return;

       boolean alphaSorted = false;

       if (Fog.FOG_ENABLED)
          Fog.setFogPar(false, true);

       GLES20.glEnable(GLES20.GL_BLEND);
       // This blend adds the source unscaled, which suits colors already multiplied by their
       // alpha.
       GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

       // Translucent batches do not write depth, so they cannot hide each other, unless a depth
       // render is in progress.
       if (!RENDER_DEPTH)
               GLES20.glDepthMask(false);

       // Sorting runs only on the main pass; the second VR eye draws the order left by the first
       // pass.
       boolean mainPass = !VR.ACTIVE || VR.stereoPass == 0;

       if (Lepton.USE_ALPHA_SORT) {
           if (mainPass) {
               // Batches flagged isEHL are drawn first, with materials and unsorted, before the
               // sort.
               if (Lepton.MODEL.hasEHL) {
                   for (int i = 0; i < alphaBatchCount; i++) {
                       AlphaBatch batch = alphaBatches.elementAt(i);

                       if (batch.isEHL)
                           batch.object.renderBatch(batch, true);
                   }
               }

               LeptonAlphaSort.alphaSort(alphaBatches, alphaBatchCount);
           }

           alphaSorted = true;
       }

       if (alphaSorted) {
           // When sorting is enabled the sorted order is drawn, which includes the second VR eye.
           LeptonAlphaSort.renderSorted();
       } else if (!Lepton.USE_ALPHA_SORT || !LeptonAlphaSort.ALPHA_RENDER_IN_PAR)
           renderBatches(alphaBatchCount, alphaBatches, true, true);

       GLES20.glDepthMask(true);
       GLES20.glDisable(GLES20.GL_BLEND);
    }

    private void renderFading() {


	Uniforms.setUniform4f(Uniforms.color, 1, 1, 1, 1);


     	// Pass 1 writes only depth for the fading batches: color writes are masked and blending is
     	// off.
     	GLES20.glDisable(GLES20.GL_BLEND);
    
	GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glColorMask(false,false,false,false);
    
	GLES20.glDepthMask(true);

	renderBatches(fadingBatchCount,fadingBatches,false,false);

	GLES20.glEnable(GLES20.GL_BLEND);
	GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glColorMask(true,true,true,true);
 
	// The default depth function is fetched from GL only the first time and reused later.
	if (defaultDepthFunc[0]==-1)
            GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, defaultDepthFunc, 0);
    
	// Pass 2 draws with materials and GL_EQUAL, so only the nearest fragment of each fading
	// surface passes, and hidden inner faces are not blended in.
	GLES20.glDepthFunc(GLES20.GL_EQUAL);

        if (!RENDER_DEPTH)
	    GLES20.glDepthMask(false);

	renderBatches(fadingBatchCount,fadingBatches,true,false);

	GLES20.glDepthFunc(defaultDepthFunc[0]);
	GLES20.glDepthMask(true);
	GLES20.glDisable(GLES20.GL_BLEND);
    }
    
    private void renderBatches(int alphaBatchCount, Vector<AlphaBatch> alphaBatches, boolean materials, boolean alphaPass) 
    {
        // Draws batches in list order; materials chooses whether material state is applied per
        // batch.
        for (int i=0;i<alphaBatchCount;i++) {
            AlphaBatch batch=alphaBatches.elementAt(i);

            batch.object.renderBatch(batch, materials);
        }

	// Adds to the per-frame total printed in the FPS log.
	Lepton.ALPHA_BATCH_COUNT += alphaBatchCount;
    }

    // Set canvas background color

    public void setBGColor(float red, float green, float blue) {
  	// Takes effect at the next clear(true) and at the next reflection uniform upload.
  	BGCOLOR_RED=red;   BGCOLOR_GREEN=green;   BGCOLOR_BLUE=blue;  

	Log.e(TAG,"setBGColor "+red+" "+green+" "+blue);
    }

    /*------------------------------------------------------------*\
    /
    / Static methods of LeptonRenderer, which load and unload models
    /
    /------------------------------------------------------------*/

    public static void load3DModel(String modelname)  {
	// Runs on the caller's thread and only records the request; onDrawFrame does the load on the
	// GL thread.
	MODEL_LOADING = true;

	Log.e(TAG, "*******************************************************");
	Log.e(TAG, "********* LOAD 3D MODEL " + modelname + "*****");
	Log.e(TAG, "*******************************************************");

	// A relative name is tried under the web view's folder first: with folder "docs", "m" becomes
	// "docs/m" when that file exists, and otherwise stays "m".
	String folder  = UI.webView.getFolder();

	if (!folder.equals("") && !modelname.startsWith(folder+"/")) {
	    String absModelname = folder + "/" + modelname;

	    if (ContentManagerQS.fileExists(absModelname)) {
		modelname = absModelname;

		Log.e(TAG, "********* LOAD 3D MODEL " + modelname + "*****");
		Log.e(TAG, "*******************************************************");
	    }
	}

        // Queues an unload of any current model; onDrawFrame loads MODEL_TO_LOAD only after
        // MODEL_TO_UNLOAD is cleared.
        unload3DModel(false);

	MODEL_LOADED=modelname;
	MODEL_TO_LOAD = modelname; 
	// The field is set stable directly before setSceneStable(false), so that call always starts
	// from the stable state.
	UI.sceneStable = true;

	UI.setSceneStable(false);

	if ((Lepton.SHADOW_ENABLED || Lepton.TANGO_2_ENABLED) && Lepton.renderer != null && Lepton.renderer.shadow != null)
       	    Lepton.renderer.shadow.reset();

	// Continuous mode keeps frames coming so the unload and load get their frames.
	if (Lepton.renderer!=null)
            Lepton.renderer.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
	
	if (Lepton.USE_SOCIAL_NETWORKS)
	    UI.sendSocial();

	Log.e(TAG, "********* LOAD 3D MODEL " + modelname + " ended *****");
    }

    public static void unload3DModel(boolean report) {
        // Any pause ends even when there is no model to unload.
        RENDERING_PAUSED = false; // Reset in all cases

	if (Lepton.MODEL!=null) {

	    // Only sets flags; unloadModel runs later on the GL thread.
	    MODEL_TO_UNLOAD = true;

	    REPORT_UNLOADED = report;

	    if (report)
		UI.fireEvent("sceneUnloaded");

            if (Lepton.TANGO_DEVICE)
                if (UI.videoRecorder!=null)
                    UI.videoRecorder.stopVideoCapture();
	}
    }

    public void buildProjection() {
	// Example: a 1000x737 framebuffer with a 37 px toolbar gives 1000/700 ≈ 1.43; a camera aspect
	// of 1.0 is lower, so aspectScale = 1.0/1.43 = 0.7, and an aspect at or above 1.43 would give
	// 1/viewAspect.
	float aspectRatio=(float)framebufferWidth/(framebufferHeight-TOOLBAR_HEIGHT);
	float aspectScale, currAspectRatio,currAspectScale, viewAspect=LeptonView.CAMERA.aspect;

	if (viewAspect<aspectRatio) {
	    aspectScale=viewAspect/aspectRatio;
	}
	else aspectScale=1/viewAspect;

	currAspectRatio=aspectRatio;
	currAspectScale=aspectScale;

	// The camera's principal point (cx, cy in 0..1) becomes an offset from center scaled into clip
	// space; with aspect 1.43 and cx 0.6, corrCX = 0.1/1.43 ≈ 0.07 and the shift is 0.14.
	float corrCX=LeptonView.CAMERA.cx-0.5f, corrCY=LeptonView.CAMERA.cy-0.5f;

	if (currAspectRatio>1)
	    corrCX/=currAspectRatio;

	if (currAspectRatio<1)
	    corrCY*=currAspectRatio;
    
	float cx=corrCX*2;
	float cy=corrCY*2;

        MatrUtil.loadIdentity(orientation);

	// Shadow rendering keeps the projection centered, with no principal-point shift.
	if (!RENDER_SHADOW)
	    MatrUtil.translateApply(orientation,cx,cy,0); 

        MatrUtil.scaleApply(orientation,currAspectScale,currAspectScale,1.0f);
        MatrUtil.scaleApply(orientation,1.0f,currAspectRatio,1);

	Lepton.currAspectScale = currAspectScale;

        if (Lepton.VR_ENABLED && VR.ACTIVE)
           LeptonVRImage.adjustClippingPlanes();

	// Planes come from scene Z bounds: GLOBAL_MIN_Z -10 gives far 40, and GLOBAL_MAX_Z -2 gives
	// near 0.5; near is clamped to >= 0.1, and a far <= 0 falls back to 1000.
	float znear, zfar=-4*Lepton.GLOBAL_MIN_Z;

        znear=-0.25f*Lepton.GLOBAL_MAX_Z;

	if (znear<0.1f)
	    znear=0.1f;

	if (zfar<=0) {
            Log.e(TAG, "far ="+zfar);
	    zfar=1000;
        }

        boolean useTango, useARCore;

        useTango = Lepton.TANGO_2_ENABLED && Lepton.tango != null && Lepton.tango.isActivated();
        useARCore = Lepton.ARCORE_ENABLED && Lepton.arcore != null && Lepton.arcore.isPositioned();

	// Outside AR the near plane is also at least CAMERA_NEAR_PLANE times the camera distance.
	if (!useTango && !useARCore) {
            znear = Math.max(znear, LeptonRenderer.CAMERA_NEAR_PLANE * LeptonView.CAMERA.dist);
        }

	FOG_ZNEAR=znear;
	FOG_ZFAR=zfar;

	float fov=LeptonView.CAMERA.fov; 

        // In the VR context near becomes 100 / MODEL.mm and the eye supplies the projection; with
        // no eye yet the previous projection stays.
        if (Lepton.VR_ENABLED && VR.ACTIVE && RENDERING_FOR_VR) {
            znear = 100f / Lepton.MODEL.mm;

            if (StereoRenderer.eye != null) {
                System.arraycopy(StereoRenderer.eye.getPerspective(znear, zfar), 0, Lepton.PROJECTION_MATRIX, 0, 16);
            }
       }
        else if (useARCore) {
            Lepton.arcore.getPerspectiveProjection(Lepton.PROJECTION_MATRIX, znear, zfar);
        }
	else if (useTango) {
            Lepton.tango.getPerspectiveProjection(Lepton.PROJECTION_MATRIX,znear,zfar, Lepton.LAST_ORIENTATION_LANDSCAPE);
        } else {
	    // The perspective is built square (aspect 1.0), and the orientation matrix applies the
	    // aspect ratio and the shift.
	    MatrUtil.loadPerspective(perspective,fov,1.0f,znear,zfar);

	    MatrUtil.multiply(Lepton.PROJECTION_MATRIX,orientation,perspective);
        }
    }

    private void prepareTransforms() {

	MatrUtil.loadIdentity(Lepton.MODELVIEW_MATRIX);

	// The camera writes the modelview first; AR and ARCore modes then replace it with their
	// tracked pose.
	LeptonView.CAMERA.apply(thetaIncrement);

        if (Lepton.ARCoreMode())
            Lepton.arcore.getModelViewMatrix(Lepton.MODELVIEW_MATRIX);
        else if (Lepton.ARMode()) Lepton.tango.getModelViewMatrix();

	// In VR the eye transform is multiplied in front of the camera modelview through a scratch
	// matrix, then all transforms are recomputed with it.
	if (VR.ACTIVE) {

           Lepton.SCENE.calculateMinMaxZ();

	    // Incorporate Eye Transform matrix into the modelview matrix.

                MatrUtil.multiply(tempMatr1, VR.EYE_TRANSFORM_MATRIX, Lepton.MODELVIEW_MATRIX);

        	// Transforms must be recalculated for the stereoscopic mode.

                System.arraycopy(tempMatr1, 0, Lepton.MODELVIEW_MATRIX, 0, 16);

		Lepton.SCENE.calculateAllTransforms(false);
	}
	else Lepton.SCENE.calculateAllTransforms(true);

        // The projection is rebuilt after the transforms, because it reads Z bounds they may have
        // changed.
        buildProjection();
    }

    public void render() {
	// render() is called for the normal pass and the hotspot pass, and each call uploads
	// reflection uniforms afresh.
	reflectionParSet = false;

        if (Lepton.TANGO_2_ENABLED)
           TOOLBAR_HEIGHT = 0;

        // The viewport leaves TOOLBAR_HEIGHT rows free, matching the aspect used in
        // buildProjection.
        if (VR.ACTIVE)
            	VR.setViewport();
        else	GLES20.glViewport(0, 0, framebufferWidth, framebufferHeight-TOOLBAR_HEIGHT);
    

	// Touch input is applied once per frame, before the transforms that depend on it.
	if (!VR.ACTIVE || VR.stereoPass == 0)
	    TouchController.handleTouches();

	prepareTransforms();

	// The mirrored floor pass uses program 8 with back-face culling, and front-face culling is
	// restored afterwards.
	if (Lepton.REFLECTION_ENABLED && Lepton.REFLECTION_VISIBLE && !RENDER_DEPTH && !VR.ACTIVE) {

	    Shaders.useProgram(8);

	    setReflectionInternal(true);

	    REFLECTION_PASS = true;

	    GLES20.glCullFace(GLES20.GL_BACK);

	    Lepton.SCENE.render();   // Floor reflection pass

	    REFLECTION_PASS = false;

	    GLES20.glCullFace(GLES20.GL_FRONT);
	}

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.1");

	if (Lepton.SHADOW_ENABLED && Lepton.SHADOW_VISIBLE && !RENDER_DEPTH && !VR.ACTIVE) {

	    Lepton.renderer.shadow.render();
	}

	if (CHECK_GL_ERROR) checkGLError("onDrawFrame 3.1.2");

        // Depth test, color writes and front-face culling are reset to a known state for the main
        // scene pass.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_BLEND);

        GLES20.glColorMask(true,true,true,true);

	GLES20.glCullFace(GLES20.GL_FRONT);

	// The batch counts are zeroed right before renderScene, so the alpha passes draw only batches
	// queued by this call.
	fadingBatchCount=0;
	alphaBatchCount=0;

	Lepton.SCENE.renderScene();
    }

    public static void addAlphaBatch(LeptonObject object,LeptonMaterial mat,int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled) {
	// Example: with 5 pooled entries and count 3, entry 3 is overwritten; at count 5 a new entry
	// is appended.
	if (alphaBatchCount>=alphaBatches.size())
	    alphaBatches.add(new AlphaBatch(object,mat,offset, length, effectiveAlpha, isEHL, culled, reflectionCulled));
	else alphaBatches.elementAt(alphaBatchCount).copy(object,mat,offset, length, effectiveAlpha, isEHL, culled, reflectionCulled);
       
	alphaBatchCount++;
    }

    public static void addFadingBatch(LeptonObject object,LeptonMaterial mat,int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled) {
	if (fadingBatchCount>=fadingBatches.size())
	    fadingBatches.add(new AlphaBatch(object,mat,offset, length, effectiveAlpha, isEHL, culled, reflectionCulled));
	else fadingBatches.elementAt(fadingBatchCount).copy(object,mat,offset, length, effectiveAlpha, isEHL, culled, reflectionCulled);
       
	fadingBatchCount++;
    }

    /*------------------------------------------------------------*\
    /
    / Defines conditions for detection of visible hotspots. 
    /
    /-----------------------------------------------------------*/

    public static boolean isSceneStable() {

	// Benchmarking, running scripts, a pending double tap, active touches, measuring, or a moving
	// camera each make this frame unstable.
	boolean stable=true;

	if (Lepton.BENCHMARKING)
	    stable=false;

	if (LeptonScript.isRunning())
	    stable=false;

	// Do not detect hotspots if we are in a middle of double-tap zoom.
    
	if (INITIATE_DOUBLE_TAP_ZOOM || DOUBLE_TAP_X>=0)
	    stable=false;
	
	if (TouchController.touchCount>0)
	    stable=false;

	if (TouchController.isMeasuring())
	    stable=false;

	if (stable && LeptonView.CAMERA != null) 
	    stable=LeptonView.CAMERA.isStable();

	if (stable)
	  stableCount++;
	else stableCount = 0;

	// Six consecutive stable calls are needed before true, and any unstable call restarts the
	// count at 0.
	return (stableCount > 5);   // There is a need of short pause for proper hotspot detection
    }

    // Double-tap zooming needs to know the actual color at this screen position, so that
    // it can decide if double-tap is being performed on background.

    public static void getTapRGBA(int index) {
	// Normalized coordinates map to pixels with Y flipped, since GL rows count from the bottom:
	// 0.5 x 1080 gives x 540, and (1-0.25) x 1920 gives y 1440.
	int x=(int)(DOUBLE_TAP_X*framebufferWidth);
	int y=(int)((1-DOUBLE_TAP_Y)*framebufferHeight);

        // One RGBA pixel is read into the slot's single int, so the two samples compare as packed
        // values.
        GLES20.glReadPixels(x, y, 1,1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(DOUBLE_TAP_RGBA[index]));
    }

    public static boolean isTapOnObject() {

	getTapRGBA(1);

	// A changed pixel means the scene drew over the tap point; an unchanged one means the tap hit
	// background.
	if (DOUBLE_TAP_RGBA[0][0]!=DOUBLE_TAP_RGBA[1][0])
	    return true;
   
	return false;
    }

   public static void pause(double time) {

       // Example: paused until 10, pause(2) at time 9 extends the end to 11, while pause(2) at
       // time 5 keeps 10.
       double pauseEndTime = Lepton.getTime() + time;

       if (RENDERING_PAUSED) {
           if (pauseEndTime > RENDERING_PAUSE_END_TIME)
               RENDERING_PAUSE_END_TIME = pauseEndTime;
       } else {
           RENDERING_PAUSED = true;
           RENDERING_PAUSE_END_TIME = pauseEndTime;
           // A new pause restarts the frame count, so two more frames render before drawing stops.
           RENDERING_PAUSED_FRAME = 0;

           LeptonScript.pauseScript(false);

           Log.w(TAG, "***** Rendering paused");
       }
   }

   public static void resume() {
     // The timestamps are reset only if a pause was in effect, so delta timing starts at the
     // resume.
     if (RENDERING_PAUSED) {
           Lepton.LAST_TIME = Lepton.CAMERA_MOTION_LAST_TIME = Lepton.getTime();

           LeptonScript.continueScript(false);
       }

        RENDERING_PAUSED = false;

        Log.w(TAG, "***** Rendering resumed");
   }

   public static void setCameraNearPlane(float nearPlane) {

   	CAMERA_NEAR_PLANE = nearPlane;

        // Negative values clamp to 0, which removes the near-plane bound in buildProjection.
        if (CAMERA_NEAR_PLANE<0)
           CAMERA_NEAR_PLANE = 0;
   }

   public static void updateReflectionVisibility() {

       // Flat 2D models never show a floor reflection or shadow.
       if (Lepton.MODEL.is2D)
           Lepton.REFLECTION_VISIBLE = Lepton.SHADOW_VISIBLE = false;
       else {

           // Camera phi is measured in degrees

           float floorPhi = (float) Math.atan(Math.abs(LeptonView.CAMERA.y - Lepton.FLOOR_MIN_Y) / LeptonView.CAMERA.dist) / Lepton.DEG_TO_RAD;
           // floorPhi is the angle, in degrees, of the camera's height above the floor over its
           // distance; camera y 2 above FLOOR_MIN_Y at distance 2 gives 45, so a camera phi of 30
           // gives -15, which makes both visible.
           float phi = LeptonView.CAMERA.phi - floorPhi;

           Lepton.REFLECTION_VISIBLE = Lepton.SHADOW_VISIBLE = ((phi < 0) && (zoomReflectionFade > 0));

           if (Lepton.REFLECTION_VISIBLE || Lepton.SHADOW_VISIBLE) {

               // When the scene's lowest Y is more than 0.1 from the floor, both are hidden,
               // unless FLOOR_CHECK_DISABLED is set.
               if (Math.abs(GLOBAL_MIN_Y - Lepton.FLOOR_MIN_Y) > 0.1 && !FLOOR_CHECK_DISABLED) {
                   Lepton.REFLECTION_VISIBLE = Lepton.SHADOW_VISIBLE = false;

                   return;
               }

               reflectionFadingAlpha = 1;

               if (Lepton.REFLECTION_VISIBLE || Lepton.SHADOW_VISIBLE) {
                   // Near the threshold the reflection fades: with a threshold of 20 and phi -15,
                   // alpha = 1 - (20-15)/20 = 0.75.
                   if (phi > -Lepton.REFLECTION_ANGLE_THRESHOLD)
                       reflectionFadingAlpha = 1 - (Lepton.REFLECTION_ANGLE_THRESHOLD - Math.abs(phi)) / Lepton.REFLECTION_ANGLE_THRESHOLD;

                   calcReflectionPar();
               }
           }
       }
   }

   public static void setReflectionFromUI(String alpha, String start, String end) {

        if (alpha.equals("false"))
            setReflectionEnabled(false);
        else {
            Log.d(TAG, "***** setReflectionFromUI " + alpha + " " + start + " " + end);

            // Alpha is stored as its square root, so "0.25" is stored as 0.5; a non-numeric string
            // throws NumberFormatException.
            REFLECTION_PAR[0] = (float) Math.sqrt(Float.parseFloat(alpha));
            REFLECTION_PAR[1] = Float.parseFloat(start);
            REFLECTION_PAR[2] = Float.parseFloat(end);

	    // An end of 0 or less turns reflection off; otherwise it is turned on.
	    if (REFLECTION_PAR[2] <= 0)
            	setReflectionEnabled(false);
	    else setReflectionEnabled(true);
        }
    }

    private static void setReflectionEnabled(boolean enabled) {

        // In AR, or while Tango initializes, the choice is saved in the Tango object and
        // REFLECTION_ENABLED is left alone.
        if (Lepton.ARMode() || (Lepton.tango != null && Lepton.tango.isInitializing())) {
            Lepton.tango.setSavedReflection(enabled);

            Log.d(TAG, "***** Floor reflection will be enabled/disabled when out of AR mode");
        } else {
            Lepton.REFLECTION_ENABLED = enabled;

            if (enabled)
                Log.d(TAG, "***** Floor reflection is enabled from the UI");
            else
                Log.d(TAG, "***** Floor reflection is disabled from the UI");
        }
    }

   private static void calcReflectionPar() {

   	// Builds p0*t + p1, equal to the scaled alpha a at t=start and 0 at t=end; with a = 0.707,
   	// start 0 and end 0.3, p0 ≈ -2.357 and p1 = 0.707.
   	float scaledAlpha = REFLECTION_PAR[0] * reflectionFadingAlpha;

        reflectionPar[0] = -scaledAlpha / (REFLECTION_PAR[2] - REFLECTION_PAR[1]);
        reflectionPar[1] = (scaledAlpha / (REFLECTION_PAR[2] - REFLECTION_PAR[1])) * REFLECTION_PAR[1] + scaledAlpha;
        reflectionPar[2] = scaledAlpha;
   }

    private static boolean setReflectionInternal(boolean refl) {
        boolean result = false;


       // Below a zoom fade of 0.1 nothing is uploaded and false is returned.
       if (refl && !(zoomReflectionFade < 0.1f)) {

            if (!reflectionParSet) {
       	        Uniforms.setUniform1f(Uniforms.minY, Lepton.FLOOR_MIN_Y);
       	        Uniforms.setUniform1f(Uniforms.rangeY, Lepton.FLOOR_MAX_Y - Lepton.FLOOR_MIN_Y);
       	        // The gradient texture is read from unit 6, and the flat background color is sent
       	        // only when no gradient is set.
       	        Uniforms.setUniform1i(Uniforms.gradientTex, 6);

	        if (!Gradient.IS_SET) {
		    Uniforms.setUniform4f(Uniforms.bgcolor, LeptonRenderer.BGCOLOR_RED, LeptonRenderer.BGCOLOR_GREEN, LeptonRenderer.BGCOLOR_BLUE, 1);
     	        }

		if (Fog.FOG_ENABLED)
               	  Fog.setFogPar(true, false);

       	        // The ramp's constant term is scaled again by the zoom fade at upload time.
       	        Uniforms.setUniform4f(Uniforms.reflectionPar, reflectionPar[0], reflectionPar[1], reflectionPar[2] * zoomReflectionFade, reflectionPar[3]);
       	        Uniforms.setUniform1i(Uniforms.gradient, Gradient.IS_SET ? 1 : 0);

       	        reflectionParSet = true;
            }


            result = true;
        }

        return result;
    }

    /*------------------------------------------------------------*\
     *
     *   checkGLError
     *
    \*------------------------------------------------------------*/

    public static int checkGLError(String location) {
   	if (!CHECK_GL_ERROR)
   	    return 0;

	// rc keeps the first error, and the loop keeps calling glGetError until every queued error is
	// logged.
	int error, rc=error=GLES20.glGetError();

	while (error != GLES20.GL_NO_ERROR) {
	    if (error==GLES20.GL_INVALID_ENUM)
	        Log.e(TAG, location + " GL Error GL_INVALID_ENUM 0x" +Integer.toHexString(error));
	    else if (error==GLES20.GL_INVALID_VALUE)
	        Log.e(TAG, location + " GL Error GL_INVALID_VALUE 0x"+Integer.toHexString(error));
	    else if (error==GLES20.GL_INVALID_OPERATION)
	        Log.e(TAG, location + " GL Error GL_INVALID_OPERATION 0x"+Integer.toHexString(error));
	    else if (error==GLES20.GL_OUT_OF_MEMORY)
	        Log.e(TAG, location + " GL Error GL_OUT_OF_MEMORY 0x"+Integer.toHexString(error));
	    else
	        Log.e(TAG, location + " GL Error" + " 0x"+Integer.toHexString(error));

	    error=GLES20.glGetError();
	} 
	return rc;
    }

    /**
     * One translucent or fading draw: a range of an object's geometry with its material, effective
     * alpha and cull flags, kept in the reusable pools above.
     */
    static class AlphaBatch {
	public float []projectionModelViewMatrix=new float[16];

	LeptonObject object;
	LeptonMaterial mat;
	int offset, length;
        float effectiveAlpha;
        boolean isEHL;
        boolean culled;
        boolean reflectionCulled;

	public AlphaBatch(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled) {
	    this.object = object;
	    this.mat = mat;
	    this.offset = offset;
	    this.length = length;
            this.effectiveAlpha = effectiveAlpha;
            this.isEHL = isEHL;
            this.culled = culled;
            this.reflectionCulled = reflectionCulled;
        }

        /**
         * Overwrites every field in place so pool entries are reused across frames without
         * allocation.
         */
        public void copy(LeptonObject object, LeptonMaterial mat, int offset, int length, float effectiveAlpha, boolean isEHL, boolean culled, boolean reflectionCulled) {
            this.object = object;
            this.mat = mat;
            this.offset = offset;
            this.length = length;
            this.effectiveAlpha = effectiveAlpha;
            this.isEHL = isEHL;
            this.culled = culled;
            this.reflectionCulled = reflectionCulled;
        }

    }

    public static void setSceneAlpha(double pduTime, double pduDur, double appDur, boolean reverse) {

        // With no model the scene is fully opaque.
        if (Lepton.MODEL == null)
            FADE_ALL_ALPHA = 1.0f;
        else {
            double delta = Lepton.getTime() - pduTime;
            double percent;

            // Example: pduDur 0 and appDur 2 at delta 0.5 give 0.25, and reverse gives 0.75;
            // before pduDur it is 0, and appDur 0 jumps straight to 1.
            if (delta < pduDur)
                percent = 0.0;
            else if (appDur == 0)
                percent = 1.0;
            else {
                percent = ((delta - pduDur)/appDur);

                if (percent > 1.0)
                   percent = 1.0;
            }

            if (reverse)
                percent = 1.0 - percent;

            FADE_ALL_ALPHA = (float)percent;
        }
    }

}
