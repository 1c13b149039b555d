package com.brivorio.android.lepton;

/**
 * Post-processing filter of the main shader (the FILTERS preprocessor variable). A filter change
 * requested from any thread is applied on the GL thread by handleCommands(), which asks for the
 * main program to be rebuilt; setPostShaderParams() gives the filter its pixel size.
 */
public class ShaderPostProc {

    public static boolean RELOAD_MAIN = false;

    private static volatile int requestedFilter = 0;
    private static int filter = 0;

    public static void handleCommands() {
        if (requestedFilter != filter) {
            filter = requestedFilter;
            Shaders.setPreprocessorVariable("FILTERS", filter);
            RELOAD_MAIN = true;
        }
    }

    public static void setPostShaderParams() {
        if (filter != 0 && Uniforms.activePrIndex == 0 && LeptonRenderer.framebufferWidth > 0) {
            Uniforms.setUniform1i(Uniforms.isFiltered, 1);
            Uniforms.setUniform1f(Uniforms.frameWidthInvUniform, 1f / LeptonRenderer.framebufferWidth);
            Uniforms.setUniform1f(Uniforms.frameHeightInvUniform, 1f / LeptonRenderer.framebufferHeight);
        }
    }

    public static void release() {
        requestedFilter = 0;
        handleCommands();
    }
}
