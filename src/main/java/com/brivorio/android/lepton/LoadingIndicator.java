/*
 * Keeps at most one indeterminate spinner in Lepton.views: show() creates it on the UI thread or
 * makes the existing one visible, and hide() detaches it through the spinner's own message queue.
 */
package com.brivorio.android.lepton;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

/**
 * Spinner shown over the page while a 3D model loads (Lepton.LOADING_PROGRESSBAR). The renderer
 * hides it when it draws the first frame.
 */
public class LoadingIndicator {

    private static ProgressBar progressBar = null;

    public static void show() {
        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                // With Lepton.views still null no spinner is made, so this show() displays
                // nothing.
                if (progressBar == null && Lepton.views != null) {
                    progressBar = new ProgressBar(Lepton.activity);
                    progressBar.setIndeterminate(true);
                    Lepton.views.addView(progressBar);
                }
                if (progressBar != null)
                    progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    public static boolean isVisible() {
        return progressBar != null && progressBar.getVisibility() == View.VISIBLE;
    }

    public static void hide() {
        final ProgressBar bar = progressBar;
        // Cleared before the posted removal runs, so isVisible() turns false at once and a later
        // show() builds a fresh spinner instead of reusing the one being removed.
        progressBar = null;

        if (bar != null)
            bar.post(new Runnable() {
                public void run() {
                    bar.setVisibility(View.GONE);
                    if (bar.getParent() != null)
                        ((ViewGroup) bar.getParent()).removeView(bar);
                }
            });
    }
}
