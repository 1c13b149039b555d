package com.brivorio.android.lepton;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.MotionEvent;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The page. A full-screen WebView lies over the renderer; the page drives the engine through the
 * Bridge object ("lepton" in the page's script) and hears back from it through fireEvent, whose
 * events go to the page's leptonEvent(event) when the page defines it.
 */
public class UI {

    private static final String TAG = "Lepton";

    public static LeptonWebView webView = null;
    public static boolean USE_COMMAND_QUEUE = true;
    public static volatile boolean loading = false;
    public static boolean sceneStable = false;
    public static String DOCUMENT_BASE_URI = null;
    public static VideoRecorder videoRecorder = null;

    // Properties set by the page (Bridge.setProperty), read by the engine through the getters.
    private static Hashtable<String, String> properties = new Hashtable<String, String>();

    // Page calls waiting for the GL thread (execPostponed).
    private static Vector<Runnable> postponed = new Vector<Runnable>();

    // The per-frame value last posted to the page's window.leptonGlobalVar.
    private static String globalVar = null;

    public static class LeptonWebView extends WebView {

        // The page's URL, kept here because WebView methods may only be called on the UI thread
        // and getFolder is called from the GL thread.
        private volatile String pageUrl = null;

        public LeptonWebView(Context context) {
            super(context);
        }

        public WebView getWebView() {
            return this;
        }

        /**
         * The page's folder relative to the content root, without a trailing slash; "" for a
         * page in the root or outside the content. For example file://BASE_DIR/a/p.html gives "a".
         */
        public String getFolder() {
            String root = "file://" + ContentManagerQS.BASE_DIR + "/";

            if (pageUrl == null)
                return "";

            String base = documentBase(pageUrl);

            if (!base.startsWith(root) || base.length() == root.length())
                return "";

            return base.substring(root.length(), base.length() - 1);
        }

        // Touches go to the page first and then on to the 3D under it.
        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = super.onTouchEvent(event);

            return TouchController.onTouchEvent(event) || handled;
        }
    }

    public UI(Lepton activity) {
        webView = new LeptonWebView(activity);

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The pages are files of the synced content.
        settings.setAllowFileAccess(true);

        // The renderer must show through the page.
        webView.setBackgroundColor(Color.TRANSPARENT);

        webView.addJavascriptInterface(new Bridge(), "lepton");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d(TAG, "Page started " + url);
                loading = true;
                ((LeptonWebView) view).pageUrl = url;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                Log.d(TAG, "Page finished " + url);
                DOCUMENT_BASE_URI = documentBase(url);
                loading = false;
            }
        });

        // The picker's answer comes back through Lepton.onActivityResult to uploadMessage.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView view, final ValueCallback<Uri[]> filePathCallback, FileChooserParams params) {
                Lepton.uploadMessage = new ValueCallback<Uri>() {
                    public void onReceiveValue(Uri uri) {
                        filePathCallback.onReceiveValue(uri == null ? null : new Uri[] { uri });
                    }
                };

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                Lepton.activity.startActivityForResult(Intent.createChooser(intent, "File Chooser"), Lepton.FILECHOOSER_RESULTCODE);

                return true;
            }
        });

        if (Lepton.RECREATE_WEBVIEW && Lepton.views != null)
            Lepton.views.addView(webView);
    }

    /**
     * Loads a page. A name without a scheme is a file of the synced content, for example
     * "product/a.html#x" gives file://BASE_DIR/product/a.html#x.
     */
    public void load(String url) {
        if (!url.matches("[A-Za-z][A-Za-z0-9+.-]*:.*"))
            url = "file://" + ContentManagerQS.BASE_DIR + "/" + url;

        Log.d(TAG, "UI.load " + url);

        webView.pageUrl = url;
        webView.loadUrl(url);
    }

    // The URL up to and including its last '/', without query or fragment.
    private static String documentBase(String url) {
        url = url.split("[?#]")[0];

        return url.substring(0, url.lastIndexOf('/') + 1);
    }

    /*------------------------------------------------------------*\
     *
     * Engine to page
     *
    \*------------------------------------------------------------*/

    public static void execute(final String js) {
        if (webView == null || Lepton.activity == null)
            return;

        Lepton.activity.runOnUiThread(new Runnable() {
            public void run() {
                if (webView != null)
                    webView.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Hands the event string to the page's leptonEvent. The typeof guard keeps pages without the
     * handler free of script errors, as in VR_Controller.updateUI.
     */
    public static void fireEvent(String event) {
        String quoted = event.replace("\\", "\\\\").replace("\"", "\\\"");

        execute("if (typeof leptonEvent !== 'undefined') leptonEvent(\"" + quoted + "\")");
    }

    // Runs the page's calls queued for the GL thread, in the order they came.
    public static void execPostponed() {
        while (!postponed.isEmpty())
            postponed.remove(0).run();
    }

    // Tells the page only when stability changes.
    public static void setSceneStable(boolean stable) {
        if (stable == sceneStable)
            return;

        sceneStable = stable;
        fireEvent("sceneStable(" + stable + ")");
    }

    // Ids and screen positions in framebuffer pixels: "visibleHotspots(h1,120,300,h2,40,80)".
    public static void reportVisibleHotspots() {
        StringBuilder sb = new StringBuilder("visibleHotspots(");

        for (int i = 0; i < Lepton.hotspots.size(); i++) {
            LeptonHotspot h = Lepton.hotspots.elementAt(i);

            if (h.visible) {
                if (sb.charAt(sb.length() - 1) != '(')
                    sb.append(',');
                sb.append(h.hotspotID).append(',').append(h.screenX).append(',').append(h.screenY);
            }
        }

        fireEvent(sb.append(')').toString());
    }

    // The canvas size in the same pixels as the hotspot positions.
    public static void setSize() {
        fireEvent("setSize(" + LeptonRenderer.framebufferWidth + "," + LeptonRenderer.framebufferHeight + ")");
    }

    public static void clearGlobalVar() {
        postGlobal(null);
    }

    /**
     * Called every frame: the tracked hotspot's id and screen position, "h1,120,300", go to the
     * page's window.leptonGlobalVar when they changed; null when no hotspot is tracked.
     */
    public static void postGlobalVar() {
        LeptonHotspot h = Lepton.TRACK_HOTSPOT;
        String value = null;

        if (h != null && Lepton.MODEL != null) {
            LeptonObject object = Lepton.MODEL.objects.get(h.objectID);

            if (object != null) {
                LeptonObject.ScreenCoords p = object.screenCoords(h.x, h.y, h.z);
                value = h.hotspotID + "," + p.x + "," + p.y;
            }
        }

        postGlobal(value);
    }

    private static void postGlobal(String value) {
        if (value == null ? globalVar == null : value.equals(globalVar))
            return;

        globalVar = value;
        execute("window.leptonGlobalVar=" + (value == null ? "null" : "\"" + value + "\""));
    }

    // Tells the page which model is shown, for its sharing.
    public static void sendSocial() {
        fireEvent("social(" + LeptonRenderer.MODEL_LOADED + ")");
    }

    /*------------------------------------------------------------*\
     *
     * Properties set by the page; each getter gives its default until then
     *
    \*------------------------------------------------------------*/

    public static String getStringProp(String name, String def) {
        String value = properties.get(name);

        return value == null ? def : value;
    }

    public static float getFloatProp(String name, float def) {
        String value = properties.get(name);

        return value == null ? def : Float.parseFloat(value);
    }

    public static int getIntProp(String name, int def) {
        String value = properties.get(name);

        return value == null ? def : Integer.parseInt(value);
    }

    public static boolean getBooleanProp(String name, boolean def) {
        String value = properties.get(name);

        return value == null ? def : Boolean.parseBoolean(value);
    }

    // Page calls that touch GL state run on the GL thread when USE_COMMAND_QUEUE is set.
    private static void postpone(Runnable command) {
        if (USE_COMMAND_QUEUE)
            postponed.add(command);
        else
            command.run();
    }

    /*------------------------------------------------------------*\
     *
     * Page to engine: the object the page's script sees as "lepton"
     *
    \*------------------------------------------------------------*/

    public static class Bridge {

        @JavascriptInterface
        public void load3DModel(final String name) {
            if (Lepton.LOADING_PROGRESSBAR)
                LoadingIndicator.show();

            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.load3DModel(name);
                }
            });
        }

        @JavascriptInterface
        public void unload3DModel() {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.unload3DModel(true);
                }
            });
        }

        @JavascriptInterface
        public void playScript(final String name) {
            postpone(new Runnable() {
                public void run() {
                    LeptonScript.playScript(name, false, false);
                }
            });
        }

        @JavascriptInterface
        public void pauseRendering(final double seconds) {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.pause(seconds);
                }
            });
        }

        @JavascriptInterface
        public void resumeRendering() {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.resume();
                }
            });
        }

        @JavascriptInterface
        public void setCameraNearPlane(final float nearPlane) {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.setCameraNearPlane(nearPlane);
                }
            });
        }

        @JavascriptInterface
        public void setReflectionFromUI(final String alpha, final String start, final String end) {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.setReflectionFromUI(alpha, start, end);
                }
            });
        }

        // Components from 0 to 1.
        @JavascriptInterface
        public void setBGColor(final float red, final float green, final float blue) {
            postpone(new Runnable() {
                public void run() {
                    Lepton.renderer.setBGColor(red, green, blue);
                }
            });
        }

        // One id, several ids separated by commas, or "null" to stop tracking.
        @JavascriptInterface
        public void trackHotspot(final String ids) {
            postpone(new Runnable() {
                public void run() {
                    if (Lepton.MODEL != null)
                        LeptonHotspot.trackHotspot(ids);
                }
            });
        }

        // The next frame reports the scene unstable, the one after detects the hotspots.
        @JavascriptInterface
        public void detectHotspots() {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.DETECT_HOTSPOTS_ON_FRAME = 2;
                }
            });
        }

        @JavascriptInterface
        public void captureScreenshot(final int count) {
            postpone(new Runnable() {
                public void run() {
                    LeptonRenderer.CAPTURE_SCREENSHOT = count;
                }
            });
        }

        @JavascriptInterface
        public void activateVR(final boolean on) {
            if (!Lepton.VR_ENABLED)
                return;

            postpone(new Runnable() {
                public void run() {
                    VR_Activity.activate(on, on ? "product" : null);
                }
            });
        }

        // Images in the VR scene, their sensors as "id,u0,v0,u1,v1;..." in the image's u, v.
        @JavascriptInterface
        public void addVRImage(String id, String file, float x, float y, float z, float width, float height, boolean mm, String sensors) {
            LeptonVRImage.addVRImage(id, file, x, y, z, width, height, mm, sensors);
        }

        @JavascriptInterface
        public void removeVRImage(String id) {
            LeptonVRImage.removeVRImage(id);
        }

        // Speech in VR; the page hears "speechEnded" when it has been said.
        @JavascriptInterface
        public void speak(String text) {
            LeptonTTS.speak(text);
        }

        // AR on and off: the Tango session where Lepton made one, else ARCore.
        @JavascriptInterface
        public void setARMode(final boolean on) {
            postpone(new Runnable() {
                public void run() {
                    if (Lepton.TANGO_2_ENABLED && Lepton.tango != null) {
                        if (on) Lepton.tango.activate(); else Lepton.tango.deactivate(false, true);
                    } else if (Lepton.ARCORE_DEVICE && Lepton.arcore != null) {
                        if (on) Lepton.arcore.activate(); else Lepton.arcore.deactivate(false, true);
                    }
                }
            });
        }

        // When set, the back button goes to the page as the systemBack() event.
        @JavascriptInterface
        public void handleBackButtonInUI(boolean handle) {
            Lepton.handleBackButtonInUI = handle;
        }

        @JavascriptInterface
        public void setProperty(String name, String value) {
            properties.put(name, value);
        }
    }
}
