package com.google.atap.tangoservice;

import java.util.HashMap;

/**
 * Stand-in for the Tango SDK's TangoConfig: the settings a session connects with.
 */
public class TangoConfig {
    public static final int CONFIG_TYPE_DEFAULT = 0;
    public static final String KEY_BOOLEAN_COLORCAMERA = "config_enable_color_camera";

    private final HashMap<String, Boolean> values = new HashMap<String, Boolean>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        Boolean v = values.get(key);
        return v != null && v;
    }
}
