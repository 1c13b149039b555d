package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Vector;

/**
 * The content's live segments: the names listed one a line in "livesegments.txt" of the synced
 * content, read again at each start. No file, no segments.
 */
public class LiveSegments {

    private static final String TAG = "Lepton";
    public static final String FILE = "livesegments.txt";
    public static Vector<String> segments = new Vector<String>();

    public static void load() {
        segments.clear();
        byte[] b = ContentManagerQS.loadFileBytes(FILE);
        if (b != null)
            for (String line : new String(b).split("\n"))
                if (line.trim().length() > 0)
                    segments.add(line.trim());
        Log.d(TAG, "LiveSegments loaded: " + segments.size());
    }
}
