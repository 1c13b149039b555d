package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * GLSL programs, one per index of Uniforms.uniform: 0 main, 1 depth, 4 quad, 5 video, 6 shadow
 * map, 7 floor shadow, 8 reflection, 9 camera image. Attribute locations are fixed before linking:
 * 0 position, 1 texture UV, 2 normal, as LeptonRenderer.setGlobalBufferObject binds them.
 * Preprocessor variables become #defines in front of every source.
 */
public class Shaders {
    private static String TAG = "Lepton";

    public static boolean LOG = true;

    private static final LinkedHashMap<String, Integer> defines = new LinkedHashMap<String, Integer>();
    private static final int[] program = new int[11];
    // The defines the main programs were last built with.
    private static String mainHeader = null;

    static {
        // Every name tested by #if in the sources has a value, also before Lepton.onCreate sets them.
        for (String name : new String[]{"FILTERS", "DUDV", "REFLECTED_LIGHTMAP", "USE_ISLIT_UNIFORM",
                "DIFFUSE_IN_LIGHTMAP", "ACCU_MEASURE", "NORMALIZE_NORMALS", "GRADIENT", "FOG"})
            defines.put(name, 0);
    }

    private static final String P = "precision mediump float;\n";
    private static final String ATTR = "attribute vec4 position;\nattribute vec2 texCoord;\nattribute vec3 normal;\n";
    private static final String MVP = "uniform mat4 modelViewProjectionMatrix;\n";
    private static final String EXT = "#extension GL_OES_EGL_image_external : require\n";

    private static final String MAIN_VS = ATTR + MVP +
            "uniform mat4 modelViewMatrix;\nvarying vec2 vUV;\nvarying vec3 vNormal;\n" +
            "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n  vUV = texCoord;\n" +
            "  vNormal = (modelViewMatrix * vec4(normal, 0.0)).xyz;\n" +
            "#if NORMALIZE_NORMALS\n  vNormal = normalize(vNormal);\n#endif\n}\n";

    // Fog by eye distance: the depth is turned back into distance with the projection planes. A
    // fading surface (premultiplied) loses its contribution, any other one goes to the fog colour.
    private static final String FOG_FS = "#if FOG\nuniform float fogNear, fogFar, fogZNear, fogZFar;\n" +
            "vec4 fog(vec4 c, vec4 fc, bool fade) {\n" +
            "  float z = gl_FragCoord.z * 2.0 - 1.0;\n" +
            "  float d = 2.0 * fogZNear * fogZFar / (fogZFar + fogZNear - z * (fogZFar - fogZNear));\n" +
            "  float f = clamp((d - fogNear) / (fogFar - fogNear), 0.0, 1.0);\n" +
            "  return fade ? c * (1.0 - f) : vec4(mix(c.rgb, fc.rgb * c.a, f), c.a);\n}\n#endif\n";

    // blend: 0 opaque, 1 translucent (premultiplied), 2 index colour for picking, drawn exactly.
    // FILTERS 1 darkens towards the screen's edges, any other filter turns grey.
    private static final String MAIN_FS = P +
            "uniform vec4 color, bgcolor;\nuniform int isTextured, blend;\nuniform sampler2D tex;\nuniform float ambient, diffuse;\n" +
            "#if USE_ISLIT_UNIFORM\nuniform int isLit;\n#endif\n" +
            "#if GRADIENT\nuniform sampler2D gradientTex;\nuniform float du, dv;\n#endif\n" +
            "#if FILTERS\nuniform int isFiltered;\nuniform float frameWidthInv, frameHeightInv;\n#endif\n" +
            "varying vec2 vUV;\nvarying vec3 vNormal;\n" + FOG_FS +
            "void main() {\n  vec4 c = color;\n" +
            "  if (blend == 2) { gl_FragColor = c; return; }\n" +
            "  if (isTextured == 1) c *= texture2D(tex, vUV);\n" +
            "  bool lit = true;\n" +
            "#if USE_ISLIT_UNIFORM\n  lit = isLit == 1;\n#endif\n" +
            "#if DIFFUSE_IN_LIGHTMAP\n  lit = lit && isTextured == 0;\n#endif\n" +
            "  if (lit) c.rgb *= min(ambient + diffuse * max(normalize(vNormal).z, 0.0), 1.0);\n" +
            "#if FOG\n#if GRADIENT\n  vec4 fc = texture2D(gradientTex, gl_FragCoord.xy * vec2(du, dv));\n" +
            "#else\n  vec4 fc = bgcolor;\n#endif\n  c = fog(c, fc, blend == 1);\n#endif\n" +
            "#if FILTERS\n  if (isFiltered == 1) {\n" +
            "    vec2 s = gl_FragCoord.xy * vec2(frameWidthInv, frameHeightInv) - 0.5;\n" +
            "#if FILTERS == 1\n    c.rgb *= 1.0 - dot(s, s);\n" +
            "#else\n    c.rgb = vec3(dot(c.rgb, vec3(0.299, 0.587, 0.114)));\n#endif\n  }\n#endif\n" +
            "  gl_FragColor = c;\n}\n";

    // The eye distance between minZ and maxZ, in 24 bits over RGB with ACCU_MEASURE.
    private static final String DEPTH_VS = ATTR + MVP + "uniform mat4 modelViewMatrix;\nvarying float vZ;\n" +
            "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n  vZ = -(modelViewMatrix * position).z;\n}\n";

    private static final String DEPTH_FS = P + "uniform float minZ, maxZ;\nvarying float vZ;\n" +
            "void main() {\n  float t = clamp((vZ - minZ) / (maxZ - minZ), 0.0, 1.0);\n" +
            "#if ACCU_MEASURE\n  vec3 e = fract(t * vec3(1.0, 255.0, 65025.0));\n" +
            "  gl_FragColor = vec4(e - e.yzz * vec3(1.0 / 255.0, 1.0 / 255.0, 0.0), 1.0);\n" +
            "#else\n  gl_FragColor = vec4(t, t, t, 1.0);\n#endif\n}\n";

    private static final String UV_VS = ATTR + MVP + "varying vec2 vUV;\n" +
            "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n  vUV = texCoord;\n}\n";

    private static final String QUAD_FS = P + "uniform sampler2D textureTex;\nuniform float texDU, texDV;\nvarying vec2 vUV;\n" +
            "void main() {\n  gl_FragColor = texture2D(textureTex, vUV + vec2(texDU, texDV));\n}\n";

    private static final String VIDEO_VS = ATTR + MVP + "uniform mat4 STMatrix;\nvarying vec2 vUV;\n" +
            "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n" +
            "  vUV = (STMatrix * vec4(texCoord, 0.0, 1.0)).xy;\n}\n";

    private static final String VIDEO_FS = EXT + P + "uniform samplerExternalOES videoTex;\nvarying vec2 vUV;\n" +
            "void main() {\n  gl_FragColor = texture2D(videoTex, vUV);\n}\n";

    private static final String SHADOW_MAP_VS = ATTR + MVP + "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n}\n";

    private static final String SHADOW_MAP_FS = P + "void main() {\n  gl_FragColor = vec4(1.0);\n}\n";

    private static final String FLOOR_VS = ATTR + MVP + "uniform mat4 shadowTransformMatrix;\nvarying vec2 vS;\n" +
            "void main() {\n  gl_Position = modelViewProjectionMatrix * position;\n  vS = (shadowTransformMatrix * position).xy;\n}\n";

    // Five taps soften the silhouette's edge.
    private static final String FLOOR_FS = P + "uniform sampler2D shadowMap;\nuniform float shadowFadingAlpha;\nvarying vec2 vS;\n" +
            "void main() {\n  const float d = 1.0 / 128.0;\n" +
            "  float a = texture2D(shadowMap, vS).a + texture2D(shadowMap, vS + vec2(d, 0.0)).a + texture2D(shadowMap, vS - vec2(d, 0.0)).a\n" +
            "          + texture2D(shadowMap, vS + vec2(0.0, d)).a + texture2D(shadowMap, vS - vec2(0.0, d)).a;\n" +
            "  gl_FragColor = vec4(0.0, 0.0, 0.0, a * 0.2 * shadowFadingAlpha);\n}\n";

    // modelViewMatrix is the object's model transform here: the height above the floor fades the
    // mirrored image into the background by reflectionPar.
    private static final String REFLECTION_VS = ATTR +
            "uniform mat4 reflectionModelViewProjectionMatrix, modelViewMatrix;\nvarying vec2 vUV;\nvarying float vY;\n" +
            "void main() {\n  gl_Position = reflectionModelViewProjectionMatrix * position;\n" +
            "  vUV = texCoord;\n  vY = (modelViewMatrix * position).y;\n}\n";

    private static final String REFLECTION_FS = P +
            "uniform vec4 color, bgcolor, reflectionPar;\nuniform int isTextured, gradient;\nuniform sampler2D tex, gradientTex;\n" +
            "uniform float du, dv, minY, rangeY;\nvarying vec2 vUV;\nvarying float vY;\n" + FOG_FS +
            "void main() {\n  vec4 c = color;\n" +
            "#if REFLECTED_LIGHTMAP\n  if (isTextured == 1) c *= texture2D(tex, vUV);\n#endif\n" +
            "  vec4 bg = gradient == 1 ? texture2D(gradientTex, gl_FragCoord.xy * vec2(du, dv)) : bgcolor;\n" +
            "  float a = clamp(reflectionPar.x * (vY - minY) / max(rangeY, 0.0001) + reflectionPar.y, 0.0, reflectionPar.z);\n" +
            "  vec4 r = vec4(mix(bg.rgb, c.rgb, a), 1.0);\n" +
            "#if FOG\n  r = fog(r, bg, false);\n#endif\n  gl_FragColor = r;\n}\n";

    // Full-screen camera image: positions are already in clip space.
    private static final String CAMERA_VS = ATTR + "varying vec2 vUV;\nvoid main() {\n  gl_Position = position;\n  vUV = texCoord;\n}\n";

    private static final String CAMERA_FS = EXT + P + "uniform samplerExternalOES tangoTexture;\nuniform float alpha;\nvarying vec2 vUV;\n" +
            "void main() {\n  gl_FragColor = texture2D(tangoTexture, vUV) * alpha;\n}\n";

    private static final String[][] SOURCES = new String[11][];

    static {
        SOURCES[0] = new String[]{MAIN_VS, MAIN_FS};
        SOURCES[1] = new String[]{DEPTH_VS, DEPTH_FS};
        SOURCES[4] = new String[]{UV_VS, QUAD_FS};
        SOURCES[5] = new String[]{VIDEO_VS, VIDEO_FS};
        SOURCES[6] = new String[]{SHADOW_MAP_VS, SHADOW_MAP_FS};
        SOURCES[7] = new String[]{FLOOR_VS, FLOOR_FS};
        SOURCES[8] = new String[]{REFLECTION_VS, REFLECTION_FS};
        SOURCES[9] = new String[]{CAMERA_VS, CAMERA_FS};
    }

    public static void setPreprocessorVariable(String name, int value) {
        defines.put(name, value);
    }

    private static String header() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> e : defines.entrySet())
            sb.append("#define ").append(e.getKey()).append(' ').append(e.getValue()).append('\n');
        return sb.toString();
    }

    /**
     * Builds every program for the current GL context. The uniform caches start afresh, since the
     * new programs know none of the old values.
     */
    public static void loadPrograms() {
        String h = header();

        for (int i = 0; i < SOURCES.length; i++)
            if (SOURCES[i] != null)
                program[i] = build(i, h);

        mainHeader = h;
        Uniforms.init();
        // A new context starts with face culling off.
        Lepton.isCullFaceEnabled = false;

        if (LOG) Log.d(TAG, "Shaders loaded");
    }

    /**
     * The main programs are built for the scene's features: a gradient background and fog are
     * compiled in only when set.
     */
    public static void loadProperProgram() {
        setPreprocessorVariable("GRADIENT", Gradient.IS_SET ? 1 : 0);
        setPreprocessorVariable("FOG", Fog.FOG_ENABLED ? 1 : 0);

        if (!header().equals(mainHeader))
            reloadMain();
    }

    /**
     * Rebuilds the main and the reflection program with the current defines.
     */
    public static void reloadMain() {
        String h = header();

        for (int i : new int[]{0, 8}) {
            int old = program[i];
            program[i] = build(i, h);
            GLES20.glDeleteProgram(old);
        }
        mainHeader = h;

        // The next useProgram must bind the new program and look its uniforms up.
        Uniforms.activePrIndex = -1;

        if (LOG) Log.d(TAG, "Main shaders reloaded: " + h.replace('\n', ' '));
    }

    public static void useProgram(int i) {
        if (Uniforms.activePrIndex == i)
            return;

        GLES20.glUseProgram(program[i]);
        Uniforms.uniform[i].getUniformLocations(program[i], i);
    }

    private static int build(int index, String header) {
        int vs = compile(GLES20.GL_VERTEX_SHADER, header + SOURCES[index][0], index);
        int fs = compile(GLES20.GL_FRAGMENT_SHADER, header + SOURCES[index][1], index);
        int pr = GLES20.glCreateProgram();

        GLES20.glAttachShader(pr, vs);
        GLES20.glAttachShader(pr, fs);
        GLES20.glBindAttribLocation(pr, 0, "position");
        GLES20.glBindAttribLocation(pr, 1, "texCoord");
        GLES20.glBindAttribLocation(pr, 2, "normal");
        GLES20.glLinkProgram(pr);

        // Once linked, the shader objects are no longer needed.
        GLES20.glDeleteShader(vs);
        GLES20.glDeleteShader(fs);

        int[] status = new int[1];
        GLES20.glGetProgramiv(pr, GLES20.GL_LINK_STATUS, status, 0);

        if (status[0] != GLES20.GL_TRUE)
            Log.e(TAG, "Program " + index + " link error: " + GLES20.glGetProgramInfoLog(pr));
        else if (LOG)
            Log.d(TAG, "Program " + index + " linked, id=" + pr);

        return pr;
    }

    private static int compile(int type, String source, int index) {
        int sh = GLES20.glCreateShader(type);

        GLES20.glShaderSource(sh, source);
        GLES20.glCompileShader(sh);

        int[] status = new int[1];
        GLES20.glGetShaderiv(sh, GLES20.GL_COMPILE_STATUS, status, 0);

        if (status[0] != GLES20.GL_TRUE)
            Log.e(TAG, "Program " + index + (type == GLES20.GL_VERTEX_SHADER ? " vertex" : " fragment") +
                       " shader error: " + GLES20.glGetShaderInfoLog(sh));
        return sh;
    }

    private static FloatBuffer quadBuffer = ByteBuffer.allocateDirect(4 * 5 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    /**
     * Draws a triangle strip of 4 vertices, 5 floats each (position, UV), from client memory with
     * the active program. The model's buffer is bound again by the next setGlobalBufferObject.
     */
    static void drawQuad(float[] xyzuv) {
        quadBuffer.clear();
        quadBuffer.put(xyzuv, 0, 20);

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glEnableVertexAttribArray(1);

        quadBuffer.position(0);
        GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, 20, quadBuffer);
        quadBuffer.position(3);
        GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 20, quadBuffer);
        GLES20.glDisableVertexAttribArray(2);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

        GLES20.glEnableVertexAttribArray(2);
        LeptonRenderer.currentVBO = -1;
    }
}
