/*
 * Configures the app name, VR switch, file provider authority and content base URL on shared
 * static fields, then hands creation to the Lepton base activity and makes the window fullscreen.
 */
package com.brivorio.android.lepton.schneiderdc;

import android.os.Bundle;
import android.view.WindowManager;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;

/**
 *
 * Main Activity.
 *
 */
public class SchneiderDC extends Lepton
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // These static fields are assigned before super.onCreate, so they are already set when
        // base creation runs.
        Lepton.APP_NAME      = "SchneiderDC";
        Lepton.VR_ENABLED    = true;
        Lepton.FILE_PROVIDER = "com.brivorio.android.lepton.schneiderdc.fileprovider";


        // Lepton.PRODUCTION chooses which host ContentManagerQS.BASE_URL points to.
        if(Lepton.PRODUCTION)
        {
            ContentManagerQS.BASE_URL = "http://content-host.example/6819002";
        }
        else
        {
            ContentManagerQS.BASE_URL = "http://203.0.113.10/projects/agtrYW9ucHJvamVjdHIVCxIMUHJvamVjdE1vZGVsGLqZoAMM.052014_200029/apc_lepton";
        }

        super.onCreate(savedInstanceState);
        // Hides the status bar for this activity's window.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

}
