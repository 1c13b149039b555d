/*
 * Runs the VR view and the Daydream controller, and switches the app between 2D and VR. onCreate
 * builds the VR object, shows its GvrView and creates a ControllerManager whose listener passes
 * each controller update to VR_Controller.update. onResume starts the controller manager and
 * onPause stops it. The static activate method changes mode right away when no model is loaded,
 * and otherwise only sets request flags so the renderer can unload the model first. onDestroy
 * clears the shared static state and starts the main Lepton activity again.
 */
package com.brivorio.android.lepton;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.vr.sdk.base.AndroidCompat;
import com.google.vr.sdk.base.GvrActivity;
import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

public class VR_Activity extends GvrActivity implements ControllerManager.EventListener {

    static String TAG = "VR_Activity";
    /**
     * Static reference to the running instance, which the static methods resetController and
     * activate(false) depend on.
     */
    public static VR_Activity activity;
    public static VR vr;

    /**
     * Shared with VR_Controller, which reads its orientation and button fields on every update.
     */
    public static Controller controller;
    private static ControllerManager controllerManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.w(TAG, "*****************************************");
        Log.w(TAG, "*            VR_Activity.onCreate        *");
        Log.w(TAG, "*****************************************");
        // Set before anything else so the static methods can reach this instance.
        activity = this;
        vr = new VR(activity);
        setGvrView(vr.getGvrView());
        setContentView(vr.getGvrView());
        // Init Google day dream VR controller
        controllerManager = new ControllerManager(this, this);
        controller = controllerManager.getController();
        // Each controller update goes through this listener to VR_Controller.update.
        controller.setEventListener(new EventListener());
        // activate compares the requested mode with this flag, so calling activate(true) again
        // does nothing.
        VR.ACTIVE = true;
        LeptonHotspot.commonVboID[0] = -1;
    }

    /**
     * Needs onCreate to have run, because it reuses the stored activity and manager. The new
     * manager is not started here; onResume starts whichever manager is current.
     */
    public static void resetController() {
        controllerManager.stop();
        controllerManager = new ControllerManager(VR_Activity.activity, VR_Activity.activity);
        controller = controllerManager.getController();
        controller.setEventListener(new EventListener());
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*   VR_Activity.onDestroy           *");
        Log.d(TAG, "*************************************");
        AndroidCompat.setVrModeEnabled(this, false);
        super.onDestroy();
        // These statics outlive the activity, so they are reset here for the next VR session.
        VR.ACTIVE = false;
        VR.FINISHED = true;
        LeptonTTS.interrupt();
        LeptonTTS.shutdown();
        LeptonVRImage.commonVBOID = -1;
        LeptonHotspot.commonVboID[0] = -1;
        this.finish();
        // Bring the main activity back after leaving VR
        MAIN_ACTIVITY_RESTART_AFTER_VR = true;
        Intent parentIntent = new Intent(Lepton.activity, Lepton.class);
        Lepton.activity.startActivity(parentIntent);
    }

    @Override
    public void onStop() {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*   VR_Activity.onStop              *");
        Log.d(TAG, "*************************************");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*   VR_Activity.onPause             *");
        Log.d(TAG, "*************************************");
        super.onPause();
        // Paired with controllerManager.start() in onResume.
        controllerManager.stop();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "*************************************");
        Log.d(TAG, "*   VR_Activity.onResume            *");
        Log.d(TAG, "*************************************");
        super.onResume();
        Log.e(TAG, "Fire vrDisplayOn(true,Daydream) Lepton.activity=" + Lepton.activity);
        UI.fireEvent("vrDisplayOn(true,Daydream)");
        // Builds the beam mesh once and sets its buffer ID to -1, so the next render uploads the
        // mesh again.
        VR_Controller.init();
        controllerManager.start();
        LeptonTTS.installTTSAPI();
    }

    /**
     * The system back key leaves VR as the page's activateVR(false) does, so the model is loaded
     * again in 2D.
     */
    @Override
    public void onBackPressed() {
        activate(false, null);
    }

    public static boolean MAIN_ACTIVITY_RESTART_AFTER_VR = false;

    /**
     * Swaps between 2D and VR mode.
     * @param activate true to enter VR, false to go back to 2D
     */
    public static void activate(boolean activate, String mode) {
        Log.w(TAG, "*****************************************");
        Log.w(TAG, "*     VR_Activity.activate " + activate + "     *");
        Log.w(TAG, "*****************************************");
        // Does nothing when the app is already in the requested mode.
        if (VR.ACTIVE != activate) {
            if (activate) { // 2D -> VR
                // With a model loaded, the swap is deferred: the request flag is set and the
                // renderer is asked to unload the model first.
                if (Lepton.MODEL != null) {
                    VR.REQUEST_VR_SWAP_TO = true;
                    Lepton.renderer.MODEL_TO_UNLOAD = true;
                } else {
                    // With no model, VR starts at once, with rendering resumed and shaders marked
                    // for reload.
                    Lepton.renderer.RENDERING_PAUSED = false;
                    VR.PRODUCT_MODE = true;
                    VR.RELOAD_SHADERS = true;
                    Intent intent = new Intent(Lepton.activity.getApplicationContext(), VR_Activity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Lepton.activity.startActivity(intent);
                }
            } else { // VR -> 2D swap
                // Deferred the same way as entering VR, so the model can be unloaded before
                // leaving.
                if (Lepton.MODEL != null) {
                    VR.REQUEST_VR_SWAP_BACK = true;
                    Lepton.renderer.MODEL_TO_UNLOAD = true;
                } else {
                    Lepton.renderer.RENDERING_PAUSED = false;
                    VR.REQUEST_VR_SWAP_BACK = false;
                    // The model that was loaded is queued for loading again in 2D, the VR state is
                    // reset, and finishing the activity leads to onDestroy, which brings Lepton
                    // back.
                    Lepton.renderer.MODEL_TO_LOAD = Lepton.renderer.MODEL_LOADED;
                    VR.RELOAD_SHADERS = true;
                    VR.ACTIVE = false;
                    VR.shadersLoaded = false;
                    VR.stereoPass = -1;
                    Gradient.release();
                    activity.finish();
                }
            }
        }
    }

    @Override
    public void onApiStatusChanged(int i) {
        Log.w(TAG, "onApiStatusChanged " + i);
    }
    @Override
    public void onRecentered() {
        Log.w(TAG, "****** onRecentered");
    }


    static class EventListener extends Controller.EventListener {
        @Override
        public void onConnectionStateChanged(int state) {
            Log.w(TAG, "onConnectionStateChanged " + state);
        }
        @Override
        public void onUpdate() {
            // Refreshes the controller's fields before VR_Controller.update reads them.
            controller.update();
            VR_Controller.update();
        }
    }
}
