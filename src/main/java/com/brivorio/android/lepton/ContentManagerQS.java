package com.brivorio.android.lepton;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The content service: keeps the page's content (index.html, pages, models) in BASE_DIR on the
 * phone, in step with the manifest at BASE_URL. The manifest is plain text, one line a content
 * file: "<relative path>,<size bytes>,<md5 hex>". A file is fetched when it is missing, has
 * another size, or its manifest line differs from the one kept from the last complete sync.
 * The state files beside the content ("$$$..." names: the saved BASE_URL, the orientation, the
 * special device, the kept manifest) are never content.
 */
public class ContentManagerQS extends Service {
    private static final String TAG = "Lepton";

    public static String BASE_URL = null;
    public static String BASE_CLOUD_URL = null;
    public static String APP_DIR = null;
    public static String BASE_DIR = null;
    public static String LEPTONQA_URL_FILE = "$$$leptonqa_url.txt";
    public static volatile String DOWNLOAD_MESSAGE = "";
    public static String ERROR_MAIL_TEXT = "";
    public static volatile boolean STOP_THREADS = false;
    public static volatile int BUTTON_PRESSED = Integer.MIN_VALUE;
    public static volatile long requiredLoadedBytes = 0;
    public static ContentManagerQS thisContentManager = null;
    public static Thread thisContentManagerThread = null;
    public static HashMap<String, byte[]> viewerCache = new HashMap<String, byte[]>();

    public byte[] manifestBytes = null;

    private static Context context;

    // The manifest of the last complete sync, kept beside the content
    private static final String MANIFEST_FILE = "$$$manifest.txt";
    private static final String STATE_PREFIX = "$$$";
    private static volatile long requiredBytes = 0;

    public static void setContext(Context c) { context = c; }

    public static void setCurrentDir() {
        APP_DIR = context.getFilesDir().getPath();
        BASE_DIR = APP_DIR + "/content";
        new File(BASE_DIR).mkdirs();
    }

    /**
     * A file of BASE_DIR, or null when it is not there. In the LEPTON_VIEWER mode content is not
     * synced: a content name is fetched from BASE_URL once and kept in viewerCache.
     */
    public static byte[] loadFileBytes(String name) {
        if (Lepton.LEPTON_VIEWER && !name.startsWith(STATE_PREFIX)) {
            synchronized (viewerCache) {
                byte[] b = viewerCache.get(name);
                if (b == null) {
                    try {
                        b = fetch(name, false);
                        viewerCache.put(name, b);
                    } catch (IOException e) {
                        Log.w(TAG, "Viewer could not fetch " + name + ": " + e);
                    }
                }
                return b;
            }
        }
        File f = new File(BASE_DIR, name);
        if (!f.isFile())
            return null;
        try {
            return Files.readAllBytes(f.toPath());
        } catch (IOException e) {
            Log.e(TAG, "Could not read " + f + ": " + e);
            return null;
        }
    }

    public static void write(String name, byte[] data) {
        try {
            writeFile(name, data);
        } catch (IOException e) {
            Log.e(TAG, "Could not write " + name + ": " + e);
        }
    }

    public static boolean fileExists(String name) {
        return new File(BASE_DIR, name).exists();
    }

    public static void saveBASE_URL() {
        Log.d(TAG, "saveBASE_URL " + BASE_URL);
        write(LEPTONQA_URL_FILE, BASE_URL.getBytes());
    }

    /** Drops the kept manifest, so the next sync checks every file against a fresh one. */
    public static void deleteManifestNameFile() {
        new File(BASE_DIR, MANIFEST_FILE).delete();
    }

    /**
     * Shows index.html of the content, or the page a plain link asked for (Lepton.PAGE_FROM_URL),
     * also once the activity was recreated without the link. A link's page
     * not yet taken (FILENAME_FROM_URL) is loaded by the renderer itself; one it took before the
     * sync is loaded again, so a page just downloaded appears. After an update (updated true) the
     * model shown is unloaded first, so the page loads the new one.
     */
    public static void loadIndexHtml(boolean updated) {
        if (updated)
            LeptonRenderer.unload3DModel(false);
        if (Lepton.FILENAME_FROM_URL != null) {
            Log.d(TAG, "loadIndexHtml: the renderer loads " + Lepton.FILENAME_FROM_URL);
            return;
        }
        Lepton.activity.runOnUiThread(new Runnable() { public void run() {
            String page = Lepton.PAGE_FROM_URL != null ? Lepton.PAGE_FROM_URL : "index.html";
            Log.d(TAG, "loadIndexHtml " + page);
            Lepton.ui.load(page);
        }});
    }

    /** Called on the UI thread (onCreate's build-error path), so it must not wait. */
    public static void showDialog() {
        TerminalError.show(DOWNLOAD_MESSAGE, false);
    }

    /** Ends the sync thread: wakes it from its wait or from a blocking TerminalError dialog. */
    public static void stopThreads() {
        STOP_THREADS = true;
        Thread t = thisContentManagerThread;
        thisContentManagerThread = null;
        if (t != null)
            t.interrupt();
    }

    public static int getTotalPercent() {
        return requiredBytes == 0 ? 100 : (int) (requiredLoadedBytes * 100 / requiredBytes);
    }

    public static void waitms(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    public void startThread() {
        STOP_THREADS = false;
        thisContentManagerThread = new Thread(new Runnable() { public void run() {
            boolean first = true;
            while (!stopped()) {
                sync(first);
                first = false;
                // A stop during the sync (its interrupt may have ended a dialog's wait) ends here
                if (!stopped())
                    try {
                        Thread.sleep((long) (Lepton.CHECK_FOR_INCREMENTAL_UPDATE_EVERY_N_MINUTES * 60000));
                    } catch (InterruptedException e) { }
            }
            Log.d(TAG, "ContentManagerQS thread ended");
        }}, "ContentManagerQS");
        thisContentManagerThread.start();
    }

    /** Removes the content and the kept manifest; the other state files stay. */
    public void eraseAll() {
        manifestBytes = null;
        deleteManifestNameFile();
        File[] files = new File(BASE_DIR).listFiles();
        if (files != null)
            for (File f : files)
                if (!f.getName().startsWith(STATE_PREFIX))
                    deleteTree(f);
        Log.d(TAG, "eraseAll: content removed from " + BASE_DIR);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "ContentManagerQS.onCreate");
        thisContentManager = this;
    }

    /**
     * Each start request (the first start, or a new "qa" link while the service runs) begins a
     * fresh sync from BASE_URL, which shows index.html when done; a sync still running ends at
     * its next check. Not sticky: without the activity there is no BASE_URL and no dialog to show.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startThread();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "ContentManagerQS.onDestroy");
        stopThreads();
        thisContentManager = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    // A thread replaced by startThread ends at its next check, even if its network call
    // outlasted stopThreads.
    private static boolean stopped() {
        return STOP_THREADS || thisContentManagerThread != Thread.currentThread();
    }

    /**
     * One check against the manifest at BASE_URL. On the first check the content is shown when
     * it is in step, or when the server is out of reach and content is already in place; a
     * failure there leaves nothing to show, so it is a terminal error. A failed later check is
     * only logged and tried again at the next one.
     */
    private void sync(boolean first) {
        byte[] manifest;
        try {
            manifest = fetch("manifest.txt", false);
        } catch (IOException e) {
            if (stopped())
                return;
            Log.w(TAG, "Manifest not read: " + e);
            if (!first)
                return;
            if (fileExists(MANIFEST_FILE))
                loadIndexHtml(false);
            else
                fail("The content server could not be reached.", "manifest.txt", e.toString());
            return;
        }
        if (!first && Arrays.equals(manifest, manifestBytes)) {
            Log.d(TAG, "Manifest unchanged");
            return;
        }

        HashSet<String> kept = new HashSet<String>();
        byte[] old = loadFileBytes(MANIFEST_FILE);
        if (old != null)
            kept.addAll(Arrays.asList(new String(old).split("\n")));

        ArrayList<String[]> needed = new ArrayList<String[]>();
        long total = 0;
        for (String line : new String(manifest).split("\n")) {
            // "<path>,<size>,<md5>"; the path may hold commas
            int j = line.lastIndexOf(','), i = line.lastIndexOf(',', j - 1);
            if (i <= 0 || !line.substring(i + 1, j).trim().matches("[0-9]+")) {
                Log.w(TAG, "Manifest line skipped: " + line);
                continue;
            }
            String[] entry = { line.substring(0, i).trim(), line.substring(i + 1, j).trim(), line.substring(j + 1).trim() };
            long size = Long.parseLong(entry[1]);
            File f = new File(BASE_DIR, entry[0]);
            if (!kept.contains(line) || !f.isFile() || f.length() != size) {
                needed.add(entry);
                total += size;
            }
        }
        Log.d(TAG, "Sync from " + BASE_URL + ": " + needed.size() + " files, " + total + " bytes");

        if (!needed.isEmpty()) {
            requiredBytes = total;
            requiredLoadedBytes = 0;
            DOWNLOAD_MESSAGE = "Downloading content";
            TerminalError.showProgressDialog();
            String error = null;
            String[] entry = null;
            try {
                for (int k = 0; k < needed.size() && error == null && !stopped(); k++) {
                    entry = needed.get(k);
                    byte[] b = fetch(entry[0], true);
                    String md5 = Lepton.ACTUAL_MD5 ? md5(b) : entry[2];
                    if (b.length != Long.parseLong(entry[1]) || !md5.equalsIgnoreCase(entry[2]))
                        error = "got " + b.length + " bytes MD5 " + md5 + ", manifest says " + entry[1] + " bytes MD5 " + entry[2];
                    else
                        writeFile(entry[0], b);
                }
            } catch (IOException e) {
                error = e.toString();
            }
            TerminalError.hideProgressDialog();
            if (stopped())
                return;
            if (error != null) {
                Log.e(TAG, "Download of " + entry[0] + " failed: " + error);
                if (first)
                    fail("The content could not be downloaded.", entry[0], error);
                return;
            }
        }

        write(MANIFEST_FILE, manifest);
        manifestBytes = manifest;
        if (first || !needed.isEmpty())
            loadIndexHtml(!first);
    }

    // Blocks this thread in TerminalError.show2 until its "Try Again Later" or stopThreads
    private static void fail(String message, String name, String error) {
        ERROR_MAIL_TEXT = message + "\nFile: " + url(name) + "\nError: " + error
                + "\nApp: " + Lepton.APP_NAME + " " + Version.VERSION
                + "\nDevice: " + Build.MANUFACTURER + "/" + Build.MODEL + " SDK " + Build.VERSION.SDK_INT;
        TerminalError.show2(message + " Please try again later.");
    }

    private static String url(String name) {
        String base = BASE_URL.endsWith("/") ? BASE_URL.substring(0, BASE_URL.length() - 1) : BASE_URL;
        return base + "/" + name;
    }

    private static byte[] fetch(String name, boolean progress) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url(name)).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        try {
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + c.getResponseCode() + " for " + url(name));
            InputStream in = c.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                if (progress) {
                    requiredLoadedBytes += n;
                    TerminalError.showProgress();
                }
            }
            in.close();
            return out.toByteArray();
        } finally {
            c.disconnect();
        }
    }

    private static void writeFile(String name, byte[] data) throws IOException {
        File f = new File(BASE_DIR, name);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    private static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b))
                sb.append(String.format("%02x", x & 0xff));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void deleteTree(File f) {
        File[] files = f.listFiles();
        if (files != null)
            for (File g : files)
                deleteTree(g);
        f.delete();
    }
}
