package com.brivorio.android.lepton.host;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;

import com.brivorio.android.lepton.ContentManagerQS;
import com.brivorio.android.lepton.Lepton;
import com.brivorio.android.lepton.UI;
import com.brivorio.android.lepton.VR_Activity;
import com.brivorio.android.lepton.schneiderdc.SchneiderDC;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.microedition.khronos.opengles.GL10;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host stand-in: runs the app under Robolectric as a phone would, for the README's start command
 * (mvn test -Dtest=AppHost -Dlink=... -Dcalls=...). It does Android's part and no more: launches
 * SchneiderDC from the launcher, or with the link given as -Dlink; creates the ContentManagerQS
 * service that the activity starts; gives the renderer its surface and drives frames through
 * onDrawFrame; reads the page's calls from the file given as -Dcalls and passes them to the
 * page's bridge object, as the page's script would (Robolectric's WebView runs no script); brings
 * up VR_Activity over the main activity when the app starts it, drawing its GvrView's frames, and
 * the main activity back when it ends; and prints what the app shows: its log, the pages loaded,
 * the dialogs, every script sent to the page.
 *
 * The calls file has one call a line ('#' starts a comment):
 *   name("arg", ...)     a call of the page's bridge object
 *   frames N             draws N frames
 *   wait S               draws frames for S seconds
 *   waitpage NAME S      draws frames until a page whose URL ends with NAME is loaded (S s at most)
 *   press TEXT           presses the button TEXT of the dialog on screen
 *   back | pause | resume | stop | destroy   the system back key and the activity lifecycle
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.PageScripts.class)
public class AppHost {

    private final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
            (proxy, method, args) -> method.getName().equals("toString") ? "GL10 stand-in" : null);
    private String lastPage = null;
    private final Set<AlertDialog> shown = new HashSet<AlertDialog>();
    private ActivityController<SchneiderDC> controller;
    private ActivityController<VR_Activity> vr;

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        String link = System.getProperty("link", "");
        String calls = System.getProperty("calls", "");

        Intent intent = link.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                                       : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        System.out.println("HOST: start " + intent);
        controller = Robolectric.buildActivity(SchneiderDC.class, intent).setup();

        Application app = RuntimeEnvironment.getApplication();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            System.out.println("HOST: service started " + service.getComponent().getClassName());
            Robolectric.buildService(ContentManagerQS.class, service).create().startCommand(0, 1);
        }

        // The surface has the size that the Panel laid the renderer out with.
        Lepton.renderer.onSurfaceCreated(gl, null);
        Lepton.renderer.onSurfaceChanged(gl, Lepton.renderer.getWidth(), Lepton.renderer.getHeight());
        frames(3);

        List<String> lines = calls.isEmpty() ? new ArrayList<String>() : Files.readAllLines(new File(calls).toPath());
        for (String line : lines) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            System.out.println("HOST: " + line);
            step(line);
        }
        System.out.println("HOST: end");
    }

    private void step(String line) throws Exception {
        String[] w = line.split("\\s+", 2);
        switch (w[0]) {
            case "frames": frames(Integer.parseInt(w[1])); break;
            case "wait": waitFor(null, Double.parseDouble(w[1])); break;
            case "waitpage": {
                String[] a = w[1].split("\\s+");
                waitFor(a[0], Double.parseDouble(a[1]));
                break;
            }
            case "press": press(w[1]); break;
            case "back": (vr != null ? vr.get() : Lepton.activity).onBackPressed(); frames(1); break;
            case "pause": controller.pause(); frames(1); break;
            case "resume": controller.resume(); frames(1); break;
            case "stop": controller.pause().stop(); frames(1); break;
            case "destroy": controller.pause().stop().destroy(); frames(1); break;
            default: callBridge(line); frames(1);
        }
    }

    private void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            if (vr != null)
                VR_Activity.vr.getGvrView().drawFrame();
            else if (Lepton.renderer != null)
                Lepton.renderer.onDrawFrame(gl);
            // One task at a time, so that every page and dialog that the app shows is seen.
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            while (!looper.isIdle()) {
                looper.runOneTask();
                show();
            }
            show();
            switchActivity();
            Thread.sleep(16);
        }
    }

    /** VR_Activity started by the app covers the main activity; when it finishes, the main one is back. */
    private void switchActivity() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (vr == null && next != null && next.getComponent().getClassName().equals(VR_Activity.class.getName())) {
            System.out.println("HOST: VR_Activity started");
            controller.pause();
            vr = Robolectric.buildActivity(VR_Activity.class, next).create().start().resume();
            controller.stop();
            VR_Activity.vr.getGvrView().surfaceCreated();
            VR_Activity.vr.getGvrView().surfaceChanged(Lepton.renderer.getWidth(), Lepton.renderer.getHeight());
        } else if (vr != null && vr.get().isFinishing()) {
            System.out.println("HOST: VR_Activity finished");
            vr.pause().stop().destroy();
            vr = null;
            controller.restart().start().resume();
        }
    }

    private void waitFor(String page, double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        while (System.nanoTime() < end && (page == null || lastPage == null || !lastPage.endsWith(page)))
            frames(1);
    }

    /** Prints a page newly loaded in the WebView and a dialog newly shown. */
    private void show() {
        if (UI.webView != null) {
            ShadowWebView web = shadowOf(UI.webView);
            String page = web.getLastLoadedUrl();
            if (page != null && !page.equals(lastPage))
                System.out.println("HOST: page loaded " + page);
            lastPage = page;
        }
        for (AlertDialog dialog : showing())
            if (shown.add(dialog)) {
                ShadowAlertDialog d = shadowOf(dialog);
                System.out.println("HOST: dialog \"" + d.getTitle() + "\" \"" + d.getMessage() + "\" buttons: "
                        + buttons(dialog));
            }
    }

    /** Prints each script as the page gets it, so none hides behind a later one. */
    @Implements(WebView.class)
    public static class PageScripts extends ShadowWebView {
        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            System.out.println("HOST: to the page: " + script.replace('\n', ' '));
        }
    }

    /** The dialogs on screen, the newest first. */
    private static List<AlertDialog> showing() {
        List<AlertDialog> list = new ArrayList<AlertDialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                list.add(0, (AlertDialog) dialog);
        return list;
    }

    private static String buttons(AlertDialog dialog) {
        StringBuilder sb = new StringBuilder();
        for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
            Button b = dialog.getButton(which);
            if (b != null && b.getText().length() > 0)
                sb.append('[').append(b.getText()).append(']');
        }
        return sb.toString();
    }

    private void press(String text) throws InterruptedException {
        for (AlertDialog dialog : showing())
            for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
                Button b = dialog.getButton(which);
                if (b != null && b.getText().toString().equals(text)) {
                    b.performClick();
                    frames(1);
                    return;
                }
            }
        System.out.println("HOST: no button " + text);
    }

    /** name("a", "b") -> the bridge method name with as many parameters, each argument converted. */
    private void callBridge(String line) throws Exception {
        Object bridge = shadowOf(UI.webView).getJavascriptInterface("lepton");
        int open = line.indexOf('(');
        String name = line.substring(0, open).trim();
        String inner = line.substring(open + 1, line.lastIndexOf(')')).trim();
        List<String> args = new ArrayList<String>();
        for (String a : inner.isEmpty() ? new String[0] : inner.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)")) {
            a = a.trim();
            args.add(a.startsWith("\"") ? a.substring(1, a.length() - 1) : a);
        }
        for (Method m : bridge.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.size())
                continue;
            Object[] values = new Object[args.size()];
            Class<?>[] types = m.getParameterTypes();
            for (int i = 0; i < values.length; i++)
                values[i] = convert(args.get(i), types[i]);
            Object result = m.invoke(bridge, values);
            if (m.getReturnType() != void.class)
                System.out.println("HOST: " + name + " returned " + result);
            return;
        }
        System.out.println("HOST: the bridge has no " + name + " with " + args.size() + " arguments");
    }

    private static Object convert(String s, Class<?> type) {
        if (type == int.class) return Integer.parseInt(s);
        if (type == float.class) return Float.parseFloat(s);
        if (type == double.class) return Double.parseDouble(s);
        if (type == boolean.class) return Boolean.parseBoolean(s);
        return s;
    }
}
