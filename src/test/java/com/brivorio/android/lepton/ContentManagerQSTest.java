/*
 * Robolectric tests of content sync. A local HTTP server from ContentServer serves a temporary
 * copy of stubs/content, and ContentManagerQS runs as a service against it. Tests change what is
 * served through serve, then poll with waitFor, which keeps running the main looper, until files,
 * errors, dialogs or page loads appear. startApp points BASE_URL at the server, swaps in a UI that
 * records each load in loads, and starts the service. The sync runs on its own thread, so tearDown
 * stops the service, the threads and the server, and restores the check interval.
 */
package com.brivorio.android.lepton;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.brivorio.android.lepton.host.ContentServer;
import com.brivorio.android.lepton.schneiderdc.SchneiderDC;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Content sync against the content server stand-in serving a copy of stubs/content. */
@RunWith(RobolectricTestRunner.class)
public class ContentManagerQSTest {

    /**
     * A launcher start, as opposed to the link intents some tests use.
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    /**
     * A thread-safe list, since loads may be recorded on a thread other than the one polling it.
     */
    private final List<String> loads = new CopyOnWriteArrayList<String>(); // Lepton.ui.load calls
    /**
     * Captured per test instance so tearDown can restore the static interval that a test shortens.
     */
    private final float checkMinutes = Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES;
    private File served;
    private HttpServer server;
    private ServiceController<ContentManagerQS> service;

    @Before
    public void setUp() throws IOException {
        // Error text or a terminal-error flag left by an earlier test would let the error checks
        // pass too early.
        TerminalError.TERMINAL_ERROR = false;
        ContentManagerQS.ERROR_MAIL_TEXT = "";
        Lepton.PAGE_FROM_URL = null;   // a link's page is kept for the process
        served = copyOfSample();
        // The url helper builds the address from the port the server actually got.
        server = ContentServer.start(0, served);
    }

    @After
    public void tearDown() {
        // The service goes first, then the sync threads, then the server, so no sync is still
        // fetching when the next test starts.
        if (service != null)
            service.destroy();
        ContentManagerQS.stopThreads();
        if (server != null)
            server.stop(0);
        Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = checkMinutes;
    }

    @Test
    public void firstSyncFetchesTheManifestFilesThenAChangedFileAlone() throws Exception {
        // A short interval so the periodic check that picks up the changed model runs well within
        // waitFor's 10 s.
        Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES = 0.005f; // 0.3 s
        startApp(Robolectric.buildActivity(SchneiderDC.class, LAUNCH).create(), url(server));
        // The first sync ends in exactly one load, of index.html.
        assertTrue(waitFor(() -> loads.size() == 1));
        assertEquals("index.html", loads.get(0));
        for (String name : new String[] { "index.html", "model.txt" })
            assertArrayEquals(read(served, name), ContentManagerQS.loadFileBytes(name));
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(progress).getMessage().toString().startsWith("Downloading content"));
        // The progress box was shown during the download and is dismissed afterwards.
        assertFalse(progress.isShowing());

        // The next check fetches the changed model alone and shows the page again
        File index = new File(ContentManagerQS.BASE_DIR, "index.html");
        // An unusual modification time. If it is unchanged after the next check, index.html was
        // not fetched again.
        index.setLastModified(1000000L);
        byte[] model = "mm,20\n".getBytes();
        // A null digest makes serve write the file's real MD5, so the new model downloads cleanly.
        serve(served, "model.txt", model, null);
        assertTrue(waitFor(() -> Arrays.equals(model, ContentManagerQS.loadFileBytes("model.txt"))));
        assertTrue(waitFor(() -> loads.size() == 2));
        assertEquals(1000000L, index.lastModified());

        // eraseAll (a LeptonQA link) drops content and manifest, keeps the state files
        ContentManagerQS.stopThreads();
        // Writes the URL file, one of the two files expected to survive the erase.
        ContentManagerQS.saveBASE_URL();
        ContentManagerQS.thisContentManager.eraseAll();
        String[] left = new File(ContentManagerQS.BASE_DIR).list();
        Arrays.sort(left);
        // The sort fixes the order of the directory listing so the array comparison doesn't depend
        // on it.
        assertArrayEquals(new String[] { ContentManagerQS.LEPTONQA_URL_FILE, "$$$special_device" }, left);
    }

    @Test
    public void md5MismatchShowsTheErrorAndTryAgainLaterEndsTheSync() throws Exception {
        // Serves the right bytes with a manifest digest that doesn't match them, so the download
        // fails its check.
        serve(served, "model.txt", read(served, "model.txt"), "0123456789abcdef0123456789abcdef");
        startApp(Robolectric.buildActivity(SchneiderDC.class, LAUNCH).create(), url(server));
        assertTrue(waitFor(() -> ContentManagerQS.ERROR_MAIL_TEXT.contains("model.txt")));
        assertTrue(ContentManagerQS.ERROR_MAIL_TEXT.contains("MD5 0123456789abcdef0123456789abcdef"));
        AlertDialog error = shownDialog("Try Again Later");
        assertTrue(shadowOf(error).getMessage().toString().contains("could not be downloaded"));
        // The bad file isn't stored and no page is loaded.
        assertNull(ContentManagerQS.loadFileBytes("model.txt"));
        assertTrue(loads.isEmpty());

        // Kept before the click so the test can check afterwards that the sync thread ends.
        Thread sync = ContentManagerQS.thisContentManagerThread;
        // "Try Again Later" is the negative button. Clicking it sets STOP_THREADS.
        error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ContentManagerQS.STOP_THREADS);
        service.destroy(); // what stopSelf leads to
        // Cleared so tearDown doesn't destroy the service a second time.
        service = null;
        // Waits up to 2 s for the sync thread to finish.
        sync.join(2000);
        assertFalse(sync.isAlive());
    }

    @Test
    public void linkStartShowsItsPageAgainAfterTheFirstSyncEvenAfterARotation() throws Exception {
        RuntimeEnvironment.setQualifiers("+land");   // held in landscape at launch
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("schneiderdc://product.html"));
        ActivityController<SchneiderDC> app = Robolectric.buildActivity(SchneiderDC.class, link).setup();
        Lepton.renderer.onDrawFrame(null);   // the renderer loads the link's page before the sync
        RuntimeEnvironment.setQualifiers("+port");   // the app asks for portrait: recreated without the link
        app.recreate();
        startApp(app, url(server));
        assertTrue(waitFor(() -> loads.size() == 1));
        // The link's page is loaded after the sync, not index.html, even though recreate dropped
        // the link intent.
        assertEquals("product.html", loads.get(0));
    }

    @Test
    public void errorIsUpAgainAfterGetHelpAndAfterARotationButNeverTwice() throws Exception {
        serve(served, "model.txt", read(served, "model.txt"), "0123456789abcdef0123456789abcdef");
        ActivityController<SchneiderDC> app = Robolectric.buildActivity(SchneiderDC.class, LAUNCH).setup();
        startApp(app, ContentManagerQS.BASE_CLOUD_URL = url(server));   // no preview warning on resume
        AlertDialog error = shownDialog("Get Help");
        app.pause().resume();   // still showing: no second copy
        // Pausing and resuming while the error is up doesn't add a second copy.
        assertEquals(1, dialogsUp());

        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // the e-mail composer opens
        // A full stop and restart, as after returning from the composer, brings the error back
        // with an "Exit" button.
        app.pause().stop().restart().start().resume();
        shownDialog("Exit");
        app.recreate();
        shownDialog("Exit");
        // After the recreate it shows again, still only once.
        assertEquals(1, dialogsUp());
    }

    @Test
    public void aWaitingWarningComesBackOnceAfterARotationAndAProgressBoxHiddenBeforeItIsUpStaysAway() throws Exception {
        ActivityController<SchneiderDC> app = Robolectric.buildActivity(SchneiderDC.class, LAUNCH).setup();
        // showWarningAndWait blocks its calling thread until a button is pressed, so it runs on a
        // worker thread.
        Runnable warn = () -> TerminalError.showWarningAndWait("Note", "Model updated", "Continue");
        Thread worker = new Thread(warn);
        worker.start();
        shownDialog("Continue").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        worker.join(2000);
        assertFalse(worker.isAlive());
        app.recreate();
        // An answered warning doesn't come back after a recreate.
        assertEquals(0, dialogsUp());

        worker = new Thread(warn);
        worker.start();
        shownDialog("Continue");
        app.recreate();
        // An unanswered warning comes back after the recreate with the same message.
        AlertDialog warning = shownDialog("Continue");
        assertEquals("Model updated", shadowOf(warning).getMessage().toString());
        // The negative button also releases the waiting worker.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        worker.join(2000);
        assertFalse(worker.isAlive());

        // Shown and hidden before the main looper runs: the box never comes up.
        worker = new Thread(() -> { TerminalError.showProgressDialog(); TerminalError.hideProgressDialog(); });
        worker.start();
        worker.join();
        ShadowLooper.idleMainLooper();
        assertEquals(0, dialogsUp());
    }

    @Test
    public void unreachableServerShowsContentInPlaceElseTheError() throws Exception {
        startApp(Robolectric.buildActivity(SchneiderDC.class, LAUNCH).create(), url(server));
        assertTrue(waitFor(() -> loads.size() == 1));
        // From here the server is unreachable, and null tells tearDown there is nothing left to
        // stop.
        server.stop(0);
        server = null;

        ContentManagerQS.stopThreads();
        ContentManagerQS.thisContentManager.startThread();
        assertTrue(waitFor(() -> loads.size() == 2));
        // A restart of the sync with the server gone still loads the stored page and raises no
        // terminal error.
        assertFalse(TerminalError.TERMINAL_ERROR);

        // Without a kept manifest (a "qa" link drops it) nothing is in place
        ContentManagerQS.stopThreads();
        ContentManagerQS.deleteManifestNameFile();
        ContentManagerQS.thisContentManager.startThread();
        // The error text names the manifest request that failed.
        assertTrue(waitFor(() -> ContentManagerQS.ERROR_MAIL_TEXT.contains("/manifest.txt")));
        assertTrue(shadowOf(shownDialog("Get Help")).getMessage().toString().contains("could not be reached"));
        // The error adds no page load.
        assertEquals(2, loads.size());
    }

    @Test
    public void qaLinkSavesTheUrlAndReleasedVersionSyncsAgain() throws Exception {
        File released = copyOfSample();
        byte[] model = "mm,30\n".getBytes();
        serve(released, "model.txt", model, null);
        HttpServer cloud = ContentServer.start(0, released);
        try {
            // The trailing slash matches the BASE_URL that the qa link produces.
            String qa = url(server) + "/";
            Lepton.PAGE_FROM_URL = "product.html";   // a plain link opened earlier in this process
            // The qa scheme carries the host and port of the local server. Creating the activity
            // alone saves it as BASE_URL and in the URL file.
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("schneiderdcqa://127.0.0.1:" + server.getAddress().getPort() + "/"));
            ActivityController<SchneiderDC> app = Robolectric.buildActivity(SchneiderDC.class, link).create();
            assertEquals(qa, ContentManagerQS.BASE_URL);
            assertEquals(qa, new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));
            ContentManagerQS.BASE_CLOUD_URL = url(cloud); // content-host.example's stand-in
            // Null keeps the BASE_URL the link already set.
            startApp(app, null);
            assertTrue(waitFor(() -> loads.size() == 1));
            assertEquals("index.html", loads.get(0));
            // The model comes from the qa server, not the released copy with its changed model.
            assertArrayEquals(read(served, "model.txt"), ContentManagerQS.loadFileBytes("model.txt"));

            app.start().resume();
            AlertDialog warning = shownDialog("Use Released Version");
            // "Use Released Version" is the negative button. It switches BASE_URL and the saved
            // URL to the released server and syncs its model.
            warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(waitFor(() -> Arrays.equals(model, ContentManagerQS.loadFileBytes("model.txt"))));
            assertEquals(url(cloud), ContentManagerQS.BASE_URL);
            assertEquals(url(cloud), new String(ContentManagerQS.loadFileBytes(ContentManagerQS.LEPTONQA_URL_FILE)));
            assertTrue(waitFor(() -> loads.size() == 2));
        } finally {
            // Stopped here because tearDown only knows the first server.
            cloud.stop(0);
        }
    }

    private void startApp(ActivityController<SchneiderDC> app, String baseUrl) {
        // With null, BASE_URL stays as it is, which the qa link test relies on.
        if (baseUrl != null)
            ContentManagerQS.BASE_URL = baseUrl;
        // An anonymous UI whose load only records the page name, so no page is really shown.
        Lepton.ui = new UI(app.get()) {
            @Override
            public void load(String url) { loads.add(url); }
        };
        // Creating and starting the service triggers the sync; startCommand passes flags 0 and
        // start id 1.
        service = Robolectric.buildService(ContentManagerQS.class).create().startCommand(0, 1);
    }

    private static String url(HttpServer s) {
        // The loopback address with the port the server is bound to.
        return "http://127.0.0.1:" + s.getAddress().getPort();
    }

    private static File copyOfSample() throws IOException {
        // A fresh temporary directory on each call, so edits never touch stubs/content. The source
        // path is relative to the working directory.
        File dir = Files.createTempDirectory("content").toFile();
        for (String name : new String[] { "manifest.txt", "index.html", "model.txt" })
            Files.copy(new File("stubs/content", name).toPath(), new File(dir, name).toPath());
        return dir;
    }

    private static byte[] read(File dir, String name) throws IOException {
        return Files.readAllBytes(new File(dir, name).toPath());
    }

    /** Puts a file on the server and its manifest line, with the given MD5 or its own. */
    private static void serve(File dir, String name, byte[] data, String md5) throws Exception {
        // With no digest given, builds the real one as lowercase hex, two digits per byte and 32
        // in all.
        if (md5 == null) {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(data))
                sb.append(String.format("%02x", b & 0xff));
            md5 = sb.toString();
        }
        Files.write(new File(dir, name).toPath(), data);
        StringBuilder manifest = new StringBuilder();
        for (String line : new String(read(dir, "manifest.txt")).split("\n"))
            manifest.append(line.startsWith(name + ",") ? name + "," + data.length + "," + md5 : line).append("\n");
        Files.write(new File(dir, "manifest.txt").toPath(), manifest.toString().getBytes());
    }

    private static AlertDialog shownDialog(String button) {
        assertTrue(waitFor(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Matches the button text on the negative or positive button only. A neutral button is
            // never checked.
            return d != null && d.isShowing() && Arrays.asList(DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE).stream()
                    .anyMatch(b -> d.getButton(b) != null && button.contentEquals(d.getButton(b).getText()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static long dialogsUp() {
        // Counts only dialogs still showing, not every dialog ever shown.
        return ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count();
    }

    /** Runs the main looper's posted work until the condition holds, 10 s at most. */
    private static boolean waitFor(BooleanSupplier condition) {
        // Returns false after 10 s so the calling assertTrue fails instead of hanging.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // Runs the work other threads posted to the main looper, such as dialogs and loads,
            // before testing the condition.
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return true;
            // Polls every 20 ms. An interrupt only shortens that pause.
            try { Thread.sleep(20); } catch (InterruptedException e) { }
        }
        return false;
    }
}
