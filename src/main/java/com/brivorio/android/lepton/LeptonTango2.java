package com.brivorio.android.lepton;

import android.content.pm.PackageManager;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.google.atap.tangoservice.Tango;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoConfig;
import com.google.atap.tangoservice.TangoCoordinateFramePair;
import com.google.atap.tangoservice.TangoPoseData;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * AR on Tango devices. activate() binds the Tango service and connects the colour camera. Until
 * the first valid camera pose the session is initialising and the model fades out; then it is
 * activated: the camera image is the background, the projection comes from the camera intrinsics
 * and the model view follows the camera's motion since that pose, so the model fades in where it
 * was on screen. The floor reflection is off in AR; the page's choice is applied when AR ends.
 */
public class LeptonTango2 implements LeptonTangoInt {
    private static final String TAG = "Lepton";

    public static double startModelDisappearanceTime = 0;
    public static double startModelAppearanceTime = 0;
    public static double MODEL_APPEARANCE_TIME = 1.0;

    private static final int COLOR = TangoCameraIntrinsics.TANGO_CAMERA_COLOR;

    // Camera (image) axes to OpenGL eye axes: y and z flipped. In portrait the image is also
    // turned a quarter: eye x = image y, eye y = image x. Both are their own inverses.
    private static final float[] CAMERA_TO_EYE_LANDSCAPE = {1, 0, 0, 0, 0, -1, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};
    private static final float[] CAMERA_TO_EYE_PORTRAIT = {0, 1, 0, 0, 1, 0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 1};

    // Texture coordinates of the screen corners (-1,-1), (1,-1), (-1,1), (1,1); v = 0 at the image top
    private static final float[] UV_LANDSCAPE = {0, 1, 1, 1, 0, 0, 1, 0};
    private static final float[] UV_PORTRAIT = {0, 0, 0, 1, 1, 0, 1, 1};

    // Screen quad at the far plane: x, y, z, u, v
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
            .put(new float[] {-1, -1, 1, 0, 0, 1, -1, 1, 0, 0, -1, 1, 1, 0, 0, 1, 1, 1, 0, 0});

    private Tango tango;
    private volatile boolean activated, initializing;
    private boolean savedReflection;
    private TangoCameraIntrinsics intrinsics;
    private final float[] startPose = new float[16], pose = new float[16], motion = new float[16];

    // GL thread: the session the texture is connected to
    private Tango texturedTango;
    private int textureId;
    private boolean hasImage;

    public static boolean isTangoDevice() {
        try {
            Lepton.activity.getPackageManager().getPackageInfo("com.google.tango", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public synchronized void activate() {
        if (tango != null)
            return;

        if (!activated) {
            savedReflection = Lepton.REFLECTION_ENABLED;
            Lepton.REFLECTION_ENABLED = false;
        }
        activated = false;
        initializing = true;
        startModelDisappearanceTime = Lepton.getTime();

        tango = new Tango(Lepton.activity, new Runnable() {
            public void run() {
                connect();
            }
        });
        Log.d(TAG, "Tango activated");
    }

    private synchronized void connect() {
        if (tango == null)
            return;

        TangoConfig config = tango.getConfig(TangoConfig.CONFIG_TYPE_DEFAULT);
        config.putBoolean(TangoConfig.KEY_BOOLEAN_COLORCAMERA, true);
        tango.connect(config);
        intrinsics = tango.getCameraIntrinsics(COLOR);

        ArrayList<TangoCoordinateFramePair> pairs = new ArrayList<TangoCoordinateFramePair>();
        pairs.add(new TangoCoordinateFramePair(TangoPoseData.COORDINATE_FRAME_START_OF_SERVICE,
                TangoPoseData.COORDINATE_FRAME_CAMERA_COLOR));

        tango.connectListener(pairs, new Tango.OnTangoUpdateListener() {
            public void onPoseAvailable(TangoPoseData p) {
                if (p.statusCode == TangoPoseData.POSE_VALID)
                    setPose(p);
            }

            public void onFrameAvailable(int cameraId) {
                if (cameraId == COLOR) {
                    Lepton.TANGO_FRAME_UPDATED.set(true);
                    if (Lepton.renderer != null)
                        Lepton.renderer.requestRender();
                }
            }
        });
        Log.d(TAG, "Tango connected");
    }

    private synchronized void setPose(TangoPoseData p) {
        double[] q = p.rotation, t = p.translation;
        float x = (float) q[0], y = (float) q[1], z = (float) q[2], w = (float) q[3];
        float[] m = {
                1 - 2 * (y * y + z * z), 2 * (x * y + z * w), 2 * (x * z - y * w), 0,
                2 * (x * y - z * w), 1 - 2 * (x * x + z * z), 2 * (y * z + x * w), 0,
                2 * (x * z + y * w), 2 * (y * z - x * w), 1 - 2 * (x * x + y * y), 0,
                (float) t[0], (float) t[1], (float) t[2], 1};
        System.arraycopy(m, 0, pose, 0, 16);

        if (initializing) {
            System.arraycopy(m, 0, startPose, 0, 16);
            initializing = false;
            activated = true;
            startModelDisappearanceTime = 0;
            startModelAppearanceTime = Lepton.getTime();
            Log.d(TAG, "Tango tracking started");
        }
    }

    /**
     * pause: the service is let go but AR stays on, for onResume to activate again; paused while
     * still initialising, AR ends, as there is no tracking to come back to. restoreReflection:
     * the saved reflection choice is applied when AR ends (always when it ends on a pause).
     */
    public void deactivate(boolean pause, boolean restoreReflection) {
        boolean on, tracking;
        synchronized (this) {
            on = activated || initializing;
            tracking = activated;
            if (tango != null)
                tango.disconnect();
            tango = null;
            initializing = false;
        }
        Log.d(TAG, "Tango deactivated, pause=" + pause);

        if (on && !(pause && tracking)) {
            activated = false;
            startModelDisappearanceTime = startModelAppearanceTime = 0;
            LeptonRenderer.FADE_ALL_ALPHA = 1;
            if (restoreReflection || pause)
                Lepton.REFLECTION_ENABLED = savedReflection;
        }
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isInitializing() {
        return initializing;
    }

    public void setSavedReflection(boolean enabled) {
        savedReflection = enabled;
    }

    /**
     * GL thread, once a frame in AR: connects the camera texture to a new session and latches the
     * latest camera frame. Returns whether the texture holds a camera image.
     */
    public boolean useTexture() {
        Tango t = tango;
        if (t == null)
            return false;

        if (texturedTango != t) {
            int[] id = new int[1];
            GLES20.glGenTextures(1, id, 0);
            textureId = id[0];
            t.connectTextureId(COLOR, textureId);
            texturedTango = t;
            hasImage = false;
        }
        if (Lepton.TANGO_FRAME_UPDATED.getAndSet(false)) {
            t.updateTexture(COLOR);
            hasImage = true;
        }
        return hasImage;
    }

    /** Draws the camera image over the whole screen and advances the model's appearance. */
    public void renderTexture() {
        if (startModelAppearanceTime > 0) {
            LeptonRenderer.setSceneAlpha(startModelAppearanceTime, 0, MODEL_APPEARANCE_TIME, false);
            if (LeptonRenderer.FADE_ALL_ALPHA == 1)
                startModelAppearanceTime = 0;
        }
        drawCameraImage(textureId, Lepton.LAST_ORIENTATION_LANDSCAPE ? UV_LANDSCAPE : UV_PORTRAIT, false);
    }

    /**
     * Pinhole projection of the camera image onto the whole screen, the image turned a quarter in
     * portrait.
     */
    public void getPerspectiveProjection(float[] projection, float znear, float zfar, boolean landscape) {
        TangoCameraIntrinsics i = intrinsics;
        float sx = (float) (2 * i.fx / i.width), sy = (float) (2 * i.fy / i.height);
        float ox = (float) (1 - 2 * i.cx / i.width), oy = (float) (2 * i.cy / i.height - 1);

        MatrUtil.loadIdentity(projection);
        projection[0] = landscape ? sx : sy;
        projection[5] = landscape ? sy : sx;
        projection[8] = landscape ? ox : -oy;
        projection[9] = landscape ? oy : ox;
        projection[10] = -(zfar + znear) / (zfar - znear);
        projection[11] = -1;
        projection[14] = -2 * zfar * znear / (zfar - znear);
        projection[15] = 0;
    }

    /**
     * Prepends the camera's motion since tracking started, in eye axes and model units, to the
     * model view of the orbit camera in Lepton.MODELVIEW_MATRIX.
     */
    public synchronized void getModelViewMatrix() {
        Matrix.invertM(motion, 0, pose, 0);
        MatrUtil.multiply(motion, motion, startPose);

        float[] c = Lepton.LAST_ORIENTATION_LANDSCAPE ? CAMERA_TO_EYE_LANDSCAPE : CAMERA_TO_EYE_PORTRAIT;
        MatrUtil.multiply(motion, c, motion);
        MatrUtil.multiply(motion, motion, c);

        // metres to model units (MODEL.mm millimetres each)
        for (int i = 12; i < 15; i++)
            motion[i] *= 1000f / Lepton.MODEL.mm;

        MatrUtil.multiply(Lepton.MODELVIEW_MATRIX, motion, Lepton.MODELVIEW_MATRIX);
    }

    /**
     * Draws a camera image texture with program 9 over the whole screen, or, as background, at the
     * far plane behind what is already drawn.
     */
    static void drawCameraImage(int texture, float[] uv, boolean background) {
        for (int i = 0; i < 4; i++) {
            QUAD.put(i * 5 + 3, uv[i * 2]);
            QUAD.put(i * 5 + 4, uv[i * 2 + 1]);
        }

        Shaders.useProgram(9);
        Uniforms.setUniform1i(Uniforms.tangoTexture, 0);
        Uniforms.setUniform1f(Uniforms.tangoAlpha, 1);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        QUAD.position(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 20, QUAD);
        QUAD.position(3);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 20, QUAD);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);
        // The object buffers' attribute pointers must be set again
        LeptonRenderer.currentVBO = -1;

        int[] depthFunc = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_DEPTH_FUNC, depthFunc, 0);
        GLES20.glDepthMask(false);
        if (background)
            GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        else GLES20.glDisable(GLES20.GL_DEPTH_TEST);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glDepthFunc(depthFunc[0]);
        GLES20.glDepthMask(true);
    }
}
