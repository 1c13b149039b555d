package com.brivorio.android.lepton;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;

public class ContentManagerQS extends Service {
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

    public static void setContext(Context c) { context = c; }
    public static void setCurrentDir() {
        APP_DIR = context.getFilesDir().getAbsolutePath();
        BASE_DIR = new java.io.File(APP_DIR, "content").getAbsolutePath();
        new java.io.File(BASE_DIR).mkdirs();
    }
    public static byte[] loadFileBytes(String name) {
        try { return java.nio.file.Files.readAllBytes(new java.io.File(BASE_DIR, name).toPath()); }
        catch (java.io.IOException e) { return null; }
    }
    public static void write(String name, byte[] data) { }
    public static boolean fileExists(String name) { return false; }
    public static void saveBASE_URL() { }
    public static void deleteManifestNameFile() { }
    public static void loadIndexHtml(boolean b) { }
    public static void showDialog() { }
    public static void stopThreads() { }
    public static int getTotalPercent() { return 0; }
    public static void waitms(int ms) {
        try { Thread.sleep(ms); } catch (InterruptedException e) { }
    }

    public void startThread() { }
    public void eraseAll() { }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
