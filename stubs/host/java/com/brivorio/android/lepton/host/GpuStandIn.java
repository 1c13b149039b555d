package com.brivorio.android.lepton.host;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.HashMap;

/**
 * Stand-in for the GPU: a Robolectric shadow of GLES20 (registered in robolectric.properties).
 * Under Robolectric every GL call does nothing and glGetString gives null; this answers what the
 * renderer asks: the version, renderer name and extension list, fresh ids from the glGen* and
 * glCreate* calls, a compiled and linked status for every shader and program, a location for
 * each uniform name of a program, and a complete framebuffer. Nothing is drawn.
 */
@Implements(GLES20.class)
public class GpuStandIn {

    public static final String EXTENSIONS = "GL_OES_element_index_uint GL_OES_EGL_image_external GL_OES_depth_texture GL_EXT_texture_compression_dxt1";

    private static int nextId = 1;
    private static final HashMap<String, Integer> uniformLocations = new HashMap<String, Integer>();

    @Implementation
    protected static String glGetString(int name) {
        switch (name) {
            case GLES20.GL_VERSION: return "OpenGL ES 2.0 (stand-in)";
            case GLES20.GL_RENDERER: return "GPU stand-in";
            case GLES20.GL_VENDOR: return "Lepton host";
            case GLES20.GL_EXTENSIONS: return EXTENSIONS;
            default: return null;
        }
    }

    private static synchronized void fresh(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++)
            ids[offset + i] = nextId++;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        fresh(n, buffers, offset);
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        fresh(n, textures, offset);
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        fresh(n, framebuffers, offset);
    }

    @Implementation
    protected static void glGenRenderbuffers(int n, int[] renderbuffers, int offset) {
        fresh(n, renderbuffers, offset);
    }

    @Implementation
    protected static synchronized int glCreateShader(int type) {
        return nextId++;
    }

    @Implementation
    protected static synchronized int glCreateProgram() {
        return nextId++;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_COMPILE_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_LINK_STATUS ? GLES20.GL_TRUE : 0;
    }

    @Implementation
    protected static String glGetShaderInfoLog(int shader) {
        return "";
    }

    @Implementation
    protected static String glGetProgramInfoLog(int program) {
        return "";
    }

    @Implementation
    protected static synchronized int glGetUniformLocation(int program, String name) {
        String key = program + ":" + name;
        Integer location = uniformLocations.get(key);
        if (location == null)
            uniformLocations.put(key, location = uniformLocations.size());
        return location;
    }

    @Implementation
    protected static int glCheckFramebufferStatus(int target) {
        return GLES20.GL_FRAMEBUFFER_COMPLETE;
    }
}
