/*
 * Starting from the launcher and running only create, the activity must become Lepton.activity and
 * set the content base URL. It must stack the renderer under the page in Lepton.views and ask for
 * the content service to start.
 */
package com.brivorio.android.lepton;

import android.content.Intent;

import com.brivorio.android.lepton.schneiderdc.SchneiderDC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartBuildsTheViewsAndAsksForTheContentService() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // Only create runs; none of the assertions need start or resume.
        SchneiderDC activity = Robolectric.buildActivity(SchneiderDC.class, launch).create().get();

        assertSame(activity, Lepton.activity);
        assertEquals("http://content-host.example/6819002", ContentManagerQS.BASE_CLOUD_URL);
        assertSame(Lepton.renderer, Lepton.views.getChildAt(0));
        assertSame(UI.webView, Lepton.views.getChildAt(1));
        // Past the version check: the build-error dialog path returns before the views are made.
        assertTrue(ContentManagerQS.DOWNLOAD_MESSAGE.indexOf("Build error") == -1);
        // The next service the application was asked to start must name the content manager class
        // in its component.
        Intent service = Shadows.shadowOf(activity.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(ContentManagerQS.class.getName(), service.getComponent().getClassName());
    }
}
