/*
 * Holds the screen-capture grant and switches a MediaProjection on and off for recording.
 * saveVideoCaptureIntent stores the grant's result code and intent in static fields, clears
 * RE_ASK_FOR_PERMISSION, creates the shared UI.videoRecorder on first use and starts capture from
 * the stored grant. stopVideoCapture stops and drops the projection. Other code reads the static
 * RECORDING flag and recordingStartTime.
 */
package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

/**
 * Screen recording. The screen-capture permission comes back through Lepton.onActivityResult as
 * saveVideoCaptureIntent; recording then starts with the 3D hidden for NO_3D_TIME seconds and
 * faded in over APPEARANCE_TIME (LeptonRenderer.setSceneAlpha).
 */
public class VideoRecorder {

    private static final String TAG = "Lepton";

    public static boolean RECORDING = false;
    public static boolean WENT_TO_GALLERY = false;
    public static boolean RE_ASK_FOR_PERMISSION = false;
    public static double recordingStartTime = 0;
    public static double NO_3D_TIME = 0.5;
    public static double APPEARANCE_TIME = 1.0;

    private static int captureResultCode;
    private static Intent captureIntent;
    private MediaProjection projection;

    public static void saveVideoCaptureIntent(int resultCode, Intent intent) {
        captureResultCode = resultCode;
        captureIntent = intent;
        RE_ASK_FOR_PERMISSION = false;

        // Created lazily so a grant that arrives before any recorder exists still starts capture.
        if (UI.videoRecorder == null)
            UI.videoRecorder = new VideoRecorder();
        UI.videoRecorder.startVideoCapture();
    }

    public void startVideoCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) Lepton.context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        // Reads the grant that saveVideoCaptureIntent stored, so it has to run after that call.
        // Before it, the fields still hold 0 and null.
        projection = manager.getMediaProjection(captureResultCode, captureIntent);
        recordingStartTime = Lepton.getTime();
        RECORDING = true;
        Log.d(TAG, "Video capture started");
    }

    public void stopVideoCapture() {
        if (projection != null)
            projection.stop();
        // Stopping twice only resets the flag again, because the null check skips stop() the
        // second time.
        projection = null;
        RECORDING = false;
        Log.d(TAG, "Video capture stopped");
    }
}
