package com.brivorio.android.lepton;

import java.util.HashMap;

/**
 * Content files read for the VR scene, kept in memory so that going into VR and back does not
 * read them again. Cleared at every start.
 */
public class VR_FileCache {

    private static final HashMap<String, byte[]> cache = new HashMap<String, byte[]>();

    public static synchronized byte[] get(String name) {
        byte[] b = cache.get(name);
        if (b == null) {
            b = ContentManagerQS.loadFileBytes(name);
            if (b != null)
                cache.put(name, b);
        }
        return b;
    }

    public static synchronized void clear() {
        cache.clear();
    }
}
