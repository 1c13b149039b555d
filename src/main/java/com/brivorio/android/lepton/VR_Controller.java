/*
 * Draws the Daydream controller's laser beam and turns pointing and clicks into UI events. init
 * builds a triangle mesh of open concentric cylinders that run from z=0 to z=-1, and render
 * uploads it to a GL buffer on demand. For each eye, render builds the beam transform from the
 * anchor point, the controller orientation, the hand offset and the beam size, then draws it. Only
 * on stereo pass 0 does it find which sensor or hotspot the beam hits, using the origin and end
 * point saved on the previous pass 0. update, called for each controller update, fires an event
 * when the button is released over a target and sends the gamepad state to the page script.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.Orientation;

import java.nio.FloatBuffer;

public class VR_Controller {

    private static String TAG = "Lepton";

    /**
     * Triangle list with 8 floats per vertex: XYZ, then UV, then texture UVW, matching the
     * attribute pointers in render.
     */
    private static float[] mesh;
    /**
     * One ring of SEGMENTS_AROUND vertices, 8 floats each, rewritten for each cylinder.
     */
    private static float[] vert;

    private static int SEGMENTS_AROUND = 8;
    /**
     * Cylinder k gets radius .5/CYLINDER_COUNT*k, so with 2 cylinders the radii are .25 and .5,
     * and the outermost diameter is 1 before scaling by BEAM_THICK.
     */
    private static int CYLINDER_COUNT = 2;
    /**
     * -1 means no GL buffer exists.
     */
    private static int[] vboID = new int[] { -1 };
    /**
     * Number of vertices written into mesh; 0 tells init to build the mesh.
     */
    private static int vertCount = 0;

    /**
     * The beam colors are multiplied by BEAM_A when they are set as a uniform.
     */
    private static float BEAM_R = 0f;
    private static float BEAM_G =.5f;
    private static float BEAM_B =1f;
    private static float BEAM_A =.5f;
    private static float ACTIVE_BEAM_R = 0f;
    private static float ACTIVE_BEAM_G = 1f;
    private static float ACTIVE_BEAM_B = 0f;
    private static float BEAM_THICK = 3;
    private static float BEAM_LENGTH = 100000; // mm - practically infinite
    /**
     * Beam anchor in mm, divided by MODEL.mm in render to get model units.
     */
    private static float BEAM_POS_X = 150; // mm
    private static float BEAM_POS_Y = -450;
    public static float BEAM_POS_Z = -150;
    private static float HAND_LENGTH = 50;

    /**
     * Controls both drawing the beam and firing click events.
     */
    public static boolean BEAM_VISIBLE = true;
    private static boolean propertiesAreSet = false;
    /**
     * Set when the configured count differs from the current one; render then rebuilds the mesh.
     */
    private static boolean cylinderCountChanged = false;

    /**
     * After render, holds the full eye-space beam transform; it is also used as scratch space.
     */
    public static float[] worldTransform = new float[16];
    private static float[] rotationTransform = new float[16];
    private static float[] tempMatrix = new float[16];
    public static float[] tempVec0 = new float[4];
    public static float[] tempVec1 = new float[4];
    public static float[] tempVec2 = new float[4];
    private static float[] projectionModelViewMatrix = new float[16];
    /**
     * Beam origin in eye space, saved on stereo pass 0 and used for the next frame's hit test.
     */
    private static float[] controllerPos = new float[3];
    /**
     * Far end of the beam, not a unit vector: (0,0,-1) transformed after the z scale by
     * beamLength.
     */
    private static float[] directionPos = new float[3];
    private static LeptonVRImage.Sensor pointsToSensor = null;
    private static boolean clickButtonState = false;        // Last click button state
    private static LeptonHotspot pointsToHotspot = null;
    /**
     * Time the hotspot was last hit; a hotspot stays selected for .5 s after the beam leaves it.
     */
    private static double startPointingTime = 0;
    private static Orientation oriQuaternion;
    private static float[] angles = new float[3];
    private static boolean gamepadsSet = false;
    /**
     * Cleared and filled again on every updateUI call.
     */
    private static StringBuilder sb = new StringBuilder(1000);
    private static float imageU, imageV;
    /**
     * Distance to the current target in model units; 0 means there is no target.
     */
    private static float beamLengthToSensor;
    private static float beamLength;

    /**
     * Reads the laser beam properties from the UI configuration
     */
    public static void getLaserBeamProperties() {
        String color = UI.getStringProp("laserbeam-color", "0077ff");
        // "0077ff" gives R=0, G=119/255≈.467, B=1. A value that isn't hex makes Integer.parseInt
        // throw NumberFormatException.
        int c = Integer.parseInt(color,16);
        BEAM_R = ((c >> 16) & 0xFF)/255f;
        BEAM_G = ((c >> 8) & 0xFF)/255f;
        BEAM_B = ((c >> 0) & 0xFF)/255f;

        c = Integer.parseInt(UI.getStringProp("laserbeam-color-active", "00ff00"),16);
        ACTIVE_BEAM_R = ((c >> 16) & 0xFF)/255f;
        ACTIVE_BEAM_G = ((c >> 8) & 0xFF)/255f;
        ACTIVE_BEAM_B = ((c >> 0) & 0xFF)/255f;

        // Needs at least three comma-separated numbers; parseFloat ignores the space before the
        // last one. Z is negated.
        String[] coord = UI.getStringProp("laserbeam-xyz","0,-450, 0").split(",");
        BEAM_POS_X = Float.parseFloat(coord[0]);
        BEAM_POS_Y = Float.parseFloat(coord[1]);
        BEAM_POS_Z = - Float.parseFloat(coord[2]);

        BEAM_A = UI.getFloatProp("laserbeam-alpha",.25f);
        BEAM_THICK = UI.getFloatProp("laserbeam-thickness-mm",3f);
        HAND_LENGTH = UI.getFloatProp("laserbeam-hand-mm",150f);
        int cc = UI.getIntProp("laserbeam-cylinder-count", 4);
        // The default of 4 differs from the starting value of 2, so the first call marks a change
        // and render rebuilds the mesh.
        if (cc != CYLINDER_COUNT) {
            CYLINDER_COUNT = cc;
            cylinderCountChanged = true;
        }
        BEAM_VISIBLE = UI.getBooleanProp("laserbeam-visible",true);
        propertiesAreSet = true;
    }

    public static void init() {
        if(vertCount==0) {
            // mesh holds 2 triangles of 3 vertices for each segment of each cylinder: with 2
            // cylinders that is 96 vertices, or 768 floats.
            vert = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 8];
            mesh = new float[CYLINDER_COUNT * SEGMENTS_AROUND * 2 * 3 * 8];

            float R;
            for(int cyl=1; cyl <= CYLINDER_COUNT; cyl++) {
                R = .5f / CYLINDER_COUNT * cyl;
                for(int j = 0; j < SEGMENTS_AROUND; j++) {
                    float angle = (float) (2*Math.PI/SEGMENTS_AROUND*j);
                    vert[j*8 + 0] = (float) Math.sin(angle) * R;
                    vert[j*8 + 1] = (float) Math.cos(angle) * R;
                    vert[j*8 + 7] = 1; // Texture.c
                }

                // Each segment j makes a quad between the ring at z=0 and the ring at z=-1 as two
                // triangles. j+1 = SEGMENTS_AROUND wraps to vertex 0 in copyVertex.
                for(int j = 0; j < SEGMENTS_AROUND; j++) {
                    copyVertex(mesh, j, 0);
                    copyVertex(mesh, j, -1);
                    copyVertex(mesh, j + 1, -1);

                    copyVertex(mesh, j, 0);
                    copyVertex(mesh, j + 1, -1);
                    copyVertex(mesh, j + 1, 0);
                }
            }
        }
        // Reset even when the mesh is kept, so render creates a new buffer.
        vboID[0] = -1;
    }

    private static void copyVertex(float[] mesh, int j, float z) {
        // Appends at vertCount, so vertCount must be 0 before a rebuild, as render does.
        int offset = vertCount * 8;
        System.arraycopy(vert, (j % SEGMENTS_AROUND) * 8, mesh, offset, 8);
        mesh[offset + 2] = z;
        vertCount++;
    }

    /**
     * On Google VR "headsetReCentered"
     */
    public static void headsetRecentered() {
    }

    public static void releaseBuffer() {
        // Deletes only a buffer that exists, then marks that none exists.
        if(vboID[0] != -1) {
            GLES20.glDeleteBuffers(1, vboID, 0);
        }
        vboID[0] = -1;
    }

    public static void update() {
        oriQuaternion = VR_Activity.controller.orientation;

        // Fires on release: the button was down at the last update and is up now. A sensor wins
        // over a hotspot. For image 3, sensor 1 and UV .2,.7 the event is
        // sensorActivated(3,1,0.2,0.7).
        if (BEAM_VISIBLE && !VR_Activity.controller.clickButtonState && clickButtonState) {
            Log.d(TAG,  " pointsToSensor=" + pointsToSensor + " pointsToHotspot=" + pointsToHotspot);
            if (pointsToSensor != null) {
                LeptonVRImage vrImage = pointsToSensor.image;
                String event = "sensorActivated(" + vrImage.imageID + "," + pointsToSensor.sensorID + ","
                        + vrImage.pointedUV[0] + "," + vrImage.pointedUV[1] + ")";
                Log.w(TAG, "***** Fire event: " + event);
                UI.fireEvent(event);
            }
            if (pointsToSensor == null && pointsToHotspot != null) {
                String event = "vrHotspotActivated(" + pointsToHotspot.hotspotID + ")";
                Log.w(TAG, "***** Fire event: " + event);
                UI.fireEvent(event);
            }
        }
        updateUI(VR_Activity.controller);
        // Stored after the check above so that the next update compares against this state.
        clickButtonState = VR_Activity.controller.clickButtonState;
    }


    public static void resetGamepad() {
        gamepadsSet = false;
    }
    /**
     * Called twice. Once per eye.
     * @param stereoPass   number of the "current" eye
     */
    public static void render(int stereoPass) {

        if(BEAM_VISIBLE) {
            // Properties are read the first time the beam is drawn.
            if (!propertiesAreSet) {
                getLaserBeamProperties();
            }

            // Uploads the mesh when no buffer exists or the cylinder count changed. The size is
            // mesh.length*4 bytes.
            if (vboID[0] == -1 || cylinderCountChanged) {
                if (cylinderCountChanged) {
                    releaseBuffer();
                    vertCount = 0;
                    init();
                }
                GLES20.glGenBuffers(1, vboID, 0);
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
                GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, mesh.length * 4, FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);
                LeptonRenderer.currentVBO = vboID[0];
                Log.d(TAG, "Laser beam geometry loaded");
                cylinderCountChanged = false;
            }

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);
            LeptonRenderer.currentVBO = vboID[0];

            final int bytesPerFloat = 4;
            // Stride is 32 bytes; UV starts at byte 12 and texture UVW at byte 20.
            final int stride = bytesPerFloat*8;
            GLES20.glEnableVertexAttribArray(0);
            GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, stride, 0);       // XYZ
            GLES20.glEnableVertexAttribArray(1);
            GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, stride, 3*bytesPerFloat);     // U V
            GLES20.glEnableVertexAttribArray(2);
            GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, stride, 5*bytesPerFloat);     // Texture Coord U V W

            // Enable transparency
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glColorMask(true, true, true, true);

            // VR controller laser
            GLES20.glDepthMask(false);
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);

            LeptonMaterial.enableCullFace(true);

            Uniforms.setUniform1i(Uniforms.hasAlphaTexture, 0);
            Uniforms.setUniform1i(Uniforms.impliedAlpha, 0);
            Uniforms.setUniform1i(Uniforms.isTextured,        0);
            if (Lepton.USE_ISLIT_UNIFORM) {
                Uniforms.setUniform1i(Uniforms.isLit,0);
            } else {
                Uniforms.setUniform1f(Uniforms.ambient, 1);          // Eye in user coordinates where Z is starring
            }

            // Needs Lepton.MODEL to be loaded, since mm comes from it.
            float cx = BEAM_POS_X/ Lepton.MODEL.mm;
            float cy = BEAM_POS_Y/ Lepton.MODEL.mm;
            float cz = BEAM_POS_Z/ Lepton.MODEL.mm;

            // Only the first eye runs the hit test, and the second eye uses its result. It uses
            // the origin and end point from the previous pass 0.
            if(stereoPass == 0) {
                pointsToSensor = LeptonVRImage.pointingToSensor(controllerPos, directionPos);
                if(pointsToSensor!=null) {
                    // A hotspot pointed at until now is let go, with its length.
                    if (pointsToHotspot != null) {
                        pointsToHotspot.blinkFast(false);
                        pointsToHotspot = null;
                        beamLengthToSensor = 0;
                    }
                    // The length is taken once, when the beam first hits the sensor, and kept
                    // while the beam stays on it.
                    if (beamLengthToSensor == 0) {
                        float old = beamLength;
                        beamLengthToSensor = pointsToSensor.image.pointedUV[2];
                        Log.d(TAG, "length=" + old + " new=" + beamLengthToSensor);
                    }
                } else {
                    // Not pointing to image: perhaps to a hotspot ?
                    if (pointsToHotspot != null) {
                        // The old hotspot stops blinking at once, but it stays selected during the
                        // grace time, so the beam stays in the active color and a release still
                        // fires its event.
                        pointsToHotspot.blinkFast(false);
                    }
                    LeptonHotspot hotspot = LeptonHotspot.pointingToHotspot(controllerPos, directionPos);
                    if (hotspot != null) {
                        pointsToHotspot = hotspot;
                        pointsToHotspot.blinkFast(true);
                        beamLengthToSensor = pointsToHotspot.resXY[2];
                        startPointingTime = Lepton.getTime();
                    } else {
                        // NOT pointing to both: turn off after .5 Sec
                        if (Lepton.getTime() - startPointingTime > .5) {
                            pointsToHotspot = null;
                            beamLengthToSensor = 0;
                        }
                    }
                }
                if (beamLengthToSensor > 0) {
                    beamLength = beamLengthToSensor;
                } else {
                    // With no target, the beam is 100000 mm long; if MODEL.mm is 1 that is 100000
                    // units.
                    beamLength = BEAM_LENGTH / Lepton.MODEL.mm;
                }
            }

            // Beam position in world units
            MatrUtil.loadIdentity(worldTransform);
            MatrUtil.translateApply(worldTransform, cx, cy, cz);

            // Eye offset  - stereo effect enhance
            if(VR.ENHANCE_STEREO) {
                // Pass 0 shifts the beam by +STEREO_ENHANCEMENT, the other pass by minus that
                // amount.
                if(VR.stereoPass == 0) {
                    MatrUtil.translateApply(worldTransform, VR.STEREO_ENHANCEMENT / Lepton.MODEL.mm, 0, 0);
                } else {
                    MatrUtil.translateApply(worldTransform, -VR.STEREO_ENHANCEMENT / Lepton.MODEL.mm, 0, 0);
                }
            }
            // Until update has stored an orientation, no beam is drawn.
            if (oriQuaternion == null) {
                return;
            }
            oriQuaternion.toRotationMatrix(rotationTransform);
            MatrUtil.rotateXApply(rotationTransform,-15f);
            MatrUtil.multiply(tempMatrix, worldTransform, rotationTransform);
            // Applied before the scale, so the hand offset is not stretched by beamLength.
            MatrUtil.translateApply(tempMatrix, 0 , 0, -HAND_LENGTH / Lepton.MODEL.mm);   // Hand
            MatrUtil.scaleApply(tempMatrix, BEAM_THICK/Lepton.MODEL.mm, BEAM_THICK/Lepton.MODEL.mm, beamLength);
            // Order: eye * anchor * (stereo shift) * controller rotation * tilt * hand offset *
            // scale.
            MatrUtil.multiply(worldTransform, VR.EYE_TRANSFORM_MATRIX, tempMatrix);

            // Update beam origin and direction for the pointing test
            if(stereoPass == 0) {
                MatrUtil.multiplyByVec3XYZ(controllerPos, worldTransform, 0, 0, 0);
                MatrUtil.multiplyByVec3XYZ(directionPos, worldTransform, 0, 0, -1);
            }

            if (pointsToSensor==null && pointsToHotspot==null) {
                // Colors are multiplied by alpha: the defaults 0077ff with A=.25 give (0, .117,
                // .25, .25).
                Uniforms.setUniform4f(Uniforms.color, BEAM_R * BEAM_A, BEAM_G * BEAM_A, BEAM_B * BEAM_A, BEAM_A);
            } else {
                Uniforms.setUniform4f(Uniforms.color, ACTIVE_BEAM_R * BEAM_A, ACTIVE_BEAM_G * BEAM_A, ACTIVE_BEAM_B * BEAM_A, BEAM_A);
            }
            MatrUtil.multiply(projectionModelViewMatrix, Lepton.PROJECTION_MATRIX, worldTransform);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, projectionModelViewMatrix);
            // Draws all cylinders in a single call.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vertCount);

            LeptonMaterial.enableCullFace(true);
            LeptonRenderer.setGlobalBufferObject(0, true);
        }
    }

    private static float distanceToHotspot(LeptonHotspot h) {
        // Puts the hotspot point into the same space using its transform and measures from the
        // beam origin.
        MatrUtil.multiplyByVec3XYZ(tempVec0, h.worldTransform, h.x, h.y, h.z);
        MatrUtil.vec3Subtract(tempVec1, tempVec0, controllerPos);
        return MatrUtil.vec3Length(tempVec1);
    }



    /**
     * Passes the controller state to the UI script
     * @param c
     */
    private static void updateUI(Controller c) {
        sb.setLength(0);
        // The script calls leptonGamepad only when the page defines it. It passes the orientation
        // as w, x, y, z and five buttons.
        sb.append("if (typeof leptonGamepad !== 'undefined') \n");
        sb.append("leptonGamepad( {\n");
        sb.append("id:'Daydream Controller',\n");
        sb.append("timestamp:").append(c.timestamp).append(",\n");
        sb.append("orientation:[\n");
        sb.append(c.orientation.w).append(",\n");
        sb.append(c.orientation.x).append(",\n");
        sb.append(c.orientation.y).append(",\n");
        sb.append(c.orientation.z);
        sb.append("],\n");
        sb.append("buttons:[\n");
        sb.append("{ id:'Pad',\n");
        sb.append("pressed:").append(c.clickButtonState).append(",\n");
        sb.append("touched:").append(c.isTouching).append(",\n");
        sb.append("touchX:").append(c.touch.x).append(",\n");
        sb.append("touchY:").append(c.touch.y).append("},\n");

        sb.append("{ id:'App',\n");
        sb.append("pressed:").append(c.appButtonState).append("},\n");
        sb.append("{ id:'Home',\n");
        sb.append("pressed:").append(c.homeButtonState).append("},\n");
        sb.append("{ id:'Vol-',\n");
        sb.append("pressed:").append(c.volumeDownButtonState).append("},\n");
        sb.append("{ id:'Vol+',\n");
        sb.append("pressed:").append(c.volumeUpButtonState).append("}\n");
        sb.append("] } );\n");
        UI.execute(sb.toString());
    }
}
