package com.brivorio.android.lepton;

import android.content.Context;
import android.webkit.WebView;

public class UI {
    public static LeptonWebView webView = null;
    public static boolean USE_COMMAND_QUEUE = true;
    public static volatile boolean loading = false;
    public static boolean sceneStable = false;
    public static String DOCUMENT_BASE_URI = null;
    public static VideoRecorder videoRecorder = null;

    public static class LeptonWebView extends WebView {
        public LeptonWebView(Context context) {
            super(context);
        }

        public WebView getWebView() {
            return this;
        }

        public String getFolder() {
            return "";
        }
    }

    public UI(Lepton activity) {
        webView = new LeptonWebView(activity);
        if (Lepton.RECREATE_WEBVIEW && Lepton.views != null)
            Lepton.views.addView(webView);
    }

    public void load(String url) { }

    public static void execute(String js) { }
    public static void fireEvent(String event) { }
    public static void execPostponed() { }
    public static void setSceneStable(boolean stable) { }
    public static void reportVisibleHotspots() { }
    public static void setSize() { }
    public static void clearGlobalVar() { }
    public static void postGlobalVar() { }
    public static void sendSocial() { }

    public static String getStringProp(String name, String def) { return def; }
    public static float getFloatProp(String name, float def) { return def; }
    public static int getIntProp(String name, int def) { return def; }
    public static boolean getBooleanProp(String name, boolean def) { return def; }
}
