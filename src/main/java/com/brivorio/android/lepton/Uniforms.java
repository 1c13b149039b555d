/*
 * Caches uniform locations and last uploaded values for each shader program, so GLES20 calls are
 * skipped when a value is unchanged. init() builds one Uniforms per program slot in the static
 * uniform array from a list of names. The int constants are positions in those lists, and some,
 * such as tex and textureTex, share a number because they index different slots.
 * getUniformLocations() must run after linking and on each program switch; it makes that entry
 * active and clears its value cache. The static setters then act on the active entry only, and
 * skip uniforms whose location is -1, logging each such name at most once.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.util.Arrays;

public class Uniforms {
    static private String TAG = "Lepton";
    /**
     * Indices into the names array of uniform[0]. Each constant must equal its name's position in
     * init(), e.g. blendUniform = 28 is the 29th entry, "blend".
     */
    public static final int modelViewProjectionMatrix = 0;
    public static final int modelViewMatrix = 1;
    public static final int color = 2;
    public static final int isTextured = 3;
    public static final int isLit = 4;
    public static final int isFiltered = 5;
    public static final int tex = 6;
    public static final int filterTex = 7;
    public static final int ambientLightIntensity = 8;
    public static final int ambient = 9;
    public static final int diffuse = 10;
    public static final int cubeMap = 11;
    public static final int du = 12;
    public static final int dv = 13;
    public static final int bgcolor = 14;
    public static final int hasAlphaTexture = 15;
    public static final int alphaTex = 16;
    public static final int isVideo = 17;
    public static final int videoTex = 18;
    public static final int STMatrix = 19;
    public static final int impliedAlpha = 20;
    public static final int fogNearUniform = 21;
    public static final int fogFarUniform = 22;
    public static final int fogZNearUniform = 23;
    public static final int fogZFarUniform = 24;
    public static final int gradientTex = 25;
    public static final int frameWidthInvUniform = 26;
    public static final int frameHeightInvUniform = 27;
    public static final int blendUniform = 28;

    /**
     * Positions 1 to 3 of uniform[4]; position 0 there is modelViewProjectionMatrix, matching the
     * constant of that name.
     */
    public static final int textureTex = 1;  //quad shader
    public static final int texDU = 2;
    public static final int texDV = 3;

    public static final int minZ = 2;
    public static final int maxZ = 3;

    public static final int shadowTransformMatrix = 1;
    public static final int shadowMap = 2;
    public static final int shadowFadingAlpha = 3;

    /**
     * Positions in uniform[8]; slots it shares with the default list, such as color = 2 and
     * fogNearUniform = 21, sit at the same positions, so one constant works for both.
     */
    public static final int reflectionModelViewProjectionMatrix = 0;
    public static final int reflectionWorldTransform = 1;
    public static final int gradient = 8;
    public static final int minY = 15;
    public static final int rangeY = 16;
    public static final int reflectionPar = 17;

    /**
     * Positions in uniform[9]; tangoAlpha refers to the shader name "alpha".
     */
    public static final int tangoTexture = 0;
    public static final int tangoAlpha = 1;

    /**
     * Positions in uniform[10], which is created only when Lepton.REAL_OCCLUSION is set during
     * init().
     */
    public static final int depthTexture = 0;
    public static final int near = 1;
    public static final int far = 2;

    /**
     * Entry the static setters use; null until the first getUniformLocations(), which
     * getActiveUniformLocation() therefore needs.
     */
    private static Uniforms activeUniforms;

    public int[] uniformLocation = null;
    /**
     * Value caches indexed like uniformName; Integer.MIN_VALUE, Float.NEGATIVE_INFINITY or a null
     * float4 row mean the GL value is unknown and the next set must upload.
     */
    public int[] uniformIntValue = null;
    public float[] uniformFloatValue = null;
    public float[][] uniformFloat4Value = null;
    public String[] uniformName = null;
    /**
     * Marks a missing uniform as reported, so it is logged only once.
     */
    public boolean[] uniformError = null;
    public float[] uniformBGColorValue = null;

    private int program;
    /**
     * Indexed by program slot; slots 2 and 3, and 10 without REAL_OCCLUSION, stay null.
     */
    public static Uniforms[] uniform = new Uniforms[11];
    /**
     * Slot of the active entry, or -1 when none is active, in which case every setter returns at
     * once.
     */
    public static int activePrIndex = -1;

    public Uniforms(String[] uniformName) {
        this.uniformName = uniformName;

        uniformError = new boolean[uniformName.length];
        uniformLocation = new int[uniformName.length];
        uniformIntValue = new int[uniformName.length];
        uniformFloatValue = new float[uniformName.length];
        uniformFloat4Value = new float[uniformName.length][];
    }

    static {
        init();
    }

    /**
     * Replaces every entry with fresh, unqueried ones and marks no program active, so each must be
     * queried again.
     */
    public static void init() {
        String[] names = new String[] {
                "modelViewProjectionMatrix", "modelViewMatrix", "color",
                "isTextured", "isLit", "isFiltered",
                "tex", "filterTex", "ambientLightIntensity",
                "ambient", "diffuse", "cubeMap",

                "du", "dv", "bgcolor",
                "hasAlphaTexture", "alphaTex", "isVideo","videoTex" ,
                "STMatrix", "impliedAlpha", "fogNear",
                "fogFar", "fogZNear", "fogZFar",
                "gradientTex", "frameWidthInv",	"frameHeightInv", "blend"
        };
        uniform[0] = new Uniforms(names);

        String[] uniformName4 = new String[] {"modelViewProjectionMatrix",		"textureTex",		"texDU", "texDV"};
        uniform[4] = new Uniforms(uniformName4);

        String[] uniformName1 = new String[] {"modelViewProjectionMatrix",  "modelViewMatrix", "minZ",  "maxZ" };
        uniform[1] = new Uniforms(uniformName1);

        String[] uniformName5 = new String[] {"modelViewProjectionMatrix", 		"modelViewMatrix",  "videoTex",
                "STMatrix" };
        uniform[5] = new Uniforms(uniformName5);

        String[] uniformName6 = new String[] {"modelViewProjectionMatrix"};
        uniform[6] = new Uniforms(uniformName6);

        String[] uniformName7 = new String[] {"modelViewProjectionMatrix", 	"shadowTransformMatrix", "shadowMap", "shadowFadingAlpha"};
        uniform[7] = new Uniforms(uniformName7);

        // Empty names keep later entries at their default positions, e.g. fogNear at 21; an empty
        // name gets location -1 and is treated as undefined.
        String[] reflectionNames = new String[]{
                "reflectionModelViewProjectionMatrix", "modelViewMatrix", "color", "isTextured", "isLit", "isFiltered",  "tex",  "filterTex", "gradient",
                "", "", "", "du", "dv", "bgcolor",
                "minY", "rangeY", "reflectionPar",
                "", "", "",
                "fogNear", "fogFar", "fogZNear", "fogZFar",
                "gradientTex"
        };
        uniform[8] = new Uniforms(reflectionNames);

        String[] uniformName9 = new String[] {"tangoTexture", "alpha"};
        uniform[9] = new Uniforms(uniformName9);

        if (Lepton.REAL_OCCLUSION) {
            String[] uniformName10 = new String[] {
                    "depthTexture", "near", "far"
            };
            uniform[10] = new Uniforms(uniformName10);
        }
        activePrIndex = -1;
    }

    /**
     * When prIndex is already active, it only re-marks this entry active and keeps the cache.
     * Otherwise it re-queries locations if the program id changed or VR.RELOAD_SHADERS is set, and
     * in every case clears the value caches. Example: switching 0, 4, 0 with unchanged programs
     * keeps locations but re-sends each value once.
     */
    public void getUniformLocations(int program, int prIndex) { // glLinkProgram must have been called before invoking this

        if (activePrIndex != prIndex) {
            int length = uniformName.length;


            if (program != this.program || VR.RELOAD_SHADERS) {

                for (int i = 0; i < length; i++) {
                    String name = uniformName[i];
                    uniformLocation[i] = GLES20.glGetUniformLocation(program, name);
                    // A GL error is printed with its hex code, but the returned location is kept.
                    int err = GLES20.glGetError();
                    if (err != GLES20.GL_NO_ERROR)
                        System.out.println("GL Error in glGetUniformLocation of " + name + " 0x" + Integer.toHexString(err));

                    uniformIntValue[i] = Integer.MIN_VALUE; // 	invalidate the values
                    uniformFloatValue[i] = Float.NEGATIVE_INFINITY;
                }
                uniformFloat4Value = new float[uniformName.length][];
                this.program = program;
            } else {
                Arrays.fill(uniformIntValue, Integer.MIN_VALUE); 	//  invalidate the values
                Arrays.fill(uniformFloatValue, Float.NEGATIVE_INFINITY);
                uniformFloat4Value = new float[uniformName.length][];
            }
        }
        activePrIndex = prIndex;
        activeUniforms = this;
    }

    public static int getActiveUniformLocation(int i) {
        return activeUniforms.uniformLocation[i];
    }

    /**
     * Uploads only when the cached int differs: setting tex to 0 twice in a row issues one
     * glUniform1i. An index of -1 is ignored here.
     */
    public static void setUniform1i(int indx, int value) {     //checks cache and doesn't write again if the value is unchanged
        if (activePrIndex == -1) return; // no active program
        Uniforms unif = activeUniforms;
        if (indx==-1) return;
        int uniformLocation = unif.uniformLocation[indx];
        // Location -1 means the name is not an active uniform of the linked program; the first
        // call logs it when Shaders.LOG is on.
        if (uniformLocation == -1) {
            if (!unif.uniformError[indx]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + unif.uniformName[indx]);
                unif.uniformError[indx] = true;
            }
            return;
        }
        if (unif.uniformIntValue[indx] != value) {
            GLES20.glUniform1i(uniformLocation, value);
            unif.uniformIntValue[indx] = value;
        }
    }

    public static void setUniform1f(int indx, float value) {     //checks cache and doesn't write again if the value is unchanged
        if (activePrIndex == -1) return; // no active program
        Uniforms unif = activeUniforms;
        int uniformLocation = unif.uniformLocation[indx];
        if (uniformLocation == -1) {
            if (!unif.uniformError[indx]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + unif.uniformName[indx]);
                unif.uniformError[indx] = true;
            }
            return;

        }
        if (unif.uniformFloatValue[indx] != value) {
            GLES20.glUniform1f(uniformLocation, value);
            unif.uniformFloatValue[indx] = value;
        }
    }

    public static void setUniform4f(int indx, float c0, float c1, float c2, float c3) {   //checks cache and doesn't write again if the value is unchanged
        if (activePrIndex == -1) return; // no active program
        Uniforms unif = activeUniforms;
        int uniformLocation = unif.uniformLocation[indx];
        if (uniformLocation == -1) {
            if (!unif.uniformError[indx]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + unif.uniformName[indx]);
                unif.uniformError[indx] = true;
            }
            return;

        }
        // Made on first use and filled with NEGATIVE_INFINITY, so the first call always uploads.
        float[] current = unif.uniformFloat4Value[indx];
        if (current == null) {
            current = unif.uniformFloat4Value[indx] = new float[4];
            Arrays.fill(current, Float.NEGATIVE_INFINITY);   // unknown, as in getUniformLocations
        }
        if (current[0] != c0 || current[1] != c1 || current[2] != c2 || current[3] != c3) {
            GLES20.glUniform4f(uniformLocation, c0, c1, c2, c3);
            current[0] = c0; current[1] = c1; current[2] = c2; current[3] = c3;
        }
    }



    /**
     * Not cached: each call uploads 16 floats from offset 0 of value as one column-major matrix.
     */
    public static void setUniformMatrix4x4(int indx, float[] value) {
        if (activePrIndex == -1) return; // no active program

        Uniforms unif = activeUniforms;
        int uniformLocation = unif.uniformLocation[indx];
        if (uniformLocation == -1) {
            if (!unif.uniformError[indx]) {
                if (Shaders.LOG) Log.e(TAG, "Undefined uniform name: " + unif.uniformName[indx]);
                unif.uniformError[indx] = true;
            }
            return;

        }
        GLES20.glUniformMatrix4fv(uniformLocation, 1, false, value, 0);
    }
}
