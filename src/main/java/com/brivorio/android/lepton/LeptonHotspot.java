/*
 * Keeps hotspots: points fixed to model objects, drawn as small spheres, used both for on-screen
 * visibility picking and for pointing in VR. The constructor parses one record and builds a sphere
 * mesh, which is either a shared unit sphere or a sphere baked at the hotspot's own position.
 * render uploads the vertex buffer on first use, resolves the owning object, builds the transforms
 * and draws the sphere with an index colour or, in VR, a blinking colour. getHotspotsObjects and
 * findVisibleHotspots then read a 3x3 pixel patch at each projected centre, and numberFromColor
 * decodes the colour there into an index. Static state shared by every instance covers the common
 * buffer, the offscreen framebuffer, the VR properties and hotspotCount, which bounds every loop
 * over Lepton.hotspots.
 */
package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.os.Build;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.Vector;

public class LeptonHotspot {

   private static String TAG = "Lepton";

   /**
    * Written into screenRadius when findVisibleHotspots confirms a hotspot.
    */
   private static final int DEFAULT_SCREEN_RADIUS = 1;
   /**
    * Picking reads a 3x3 patch centred on the projected point, so PIXEL_COUNT is 9 packed RGBA
    * ints.
    */
   private static final int PIXEL_SIDE = 3;
   private static final int PIXEL_COUNT = PIXEL_SIDE*PIXEL_SIDE;

   /**
    * vcnt counts vertices written by addVertex, fCount is the triangle count from sphericalMesh,
    * and hotspotIndex is 1-based from ++hotspotCount.
    */
   private        int vcnt;
   private        int fCount;
   private        int hotspotIndex;
   /**
    * Counts of the shared unit sphere, used by every hotspot while USE_COMMON_VBO is true.
    */
   private static int commonHotspotFCNT, commonHotspotVCNT;

   /**
    * commonVboID holds the shared GL buffer name, and -1 means it is not created yet; being an
    * array lets vboID alias it and lets release detect the alias by reference.
    */
   public static boolean USE_COMMON_VBO = true;
   public static int[] commonVboID = new int[]{-1};
   /**
    * USE_FBO makes numberFromColor take the index from the top byte; fboWidth and fboHeight record
    * the size the offscreen buffer was built for.
    */
   public static boolean USE_FBO = false;
   private static int fboWidth;
   private static int fboHeight;

   /**
    * worldTransform is the scaled sphere's model-view matrix; worldTransformForController has only
    * the translation to the centre, and angularDistance reads its origin. Both are written by
    * render on the common-buffer path only.
    */
   public float[] worldTransform = new float[16];
   private float[] worldTransformForController = new float[16];

   /**
    * Incremented only by constructors that get past parsing; static loops treat the first
    * hotspotCount entries of Lepton.hotspots as hotspots.
    */
   public static int hotspotCount = 0;

   public String hotspotID;
   public String objectID;
   /**
    * Centre in the owning object's coordinates, with z stored negated at parse time.
    */
   public float x, y, z, radius;
   public boolean alwaysVisible;
   public boolean updateEveryFrame;

   /**
    * Set when render cannot find the object; every later render then returns before drawing,
    * without looking it up again.
    */
   private boolean wrongObjectID = false;

   /**
    * vert is scratch for sphericalMesh and is nulled at its end. mesh has 8 floats per vertex, but
    * addVertex fills only the first three, so texture and normal slots stay zero; it is dropped
    * after upload.
    */
   public float[] vert;
   public float[] mesh;

   /**
    * Own buffer name, or the commonVboID array itself when the shared sphere is used.
    */
   private int[] vboID = {-1};

   /**
    * Scratch patch reused for each hotspot inside findVisibleHotspots.
    */
   private static int[] hotspotPixel = new int[PIXEL_COUNT];

   /**
    * Patch read by getHotspotsObjects and kept so that findVisibleHotspots can compare against it.
    */
   private int[] objectPixel = new int[PIXEL_COUNT];

   /**
    * object is resolved lazily from objectID. objectIndex is -1 after an unknown object has been
    * logged. visible is set by getHotspotsObjects, narrowed by findVisibleHotspots and gates
    * renderHotspots.
    */
   public        LeptonObject                     object;
   public        int                              objectIndex;
   public        boolean                          visible;
   public        int                              screenX;
   public        int                              screenY;
   public        int                              screenRadius;
   /**
    * Screen coordinates from the last getHotspotsObjects pass; findVisibleHotspots reuses them.
    */
   private       LeptonObject.ScreenCoords        scrP;

   /**
    * GL names for the offscreen target, where fbo[0] == 0 means none exists; rb[1] is the one
    * attached as depth.
    */
   private static int[] fbo = new int[1];
   private static int[] rb = new int[2];
   private static int[] tex = new int[1];

   /**
    * Only index 2 is written here: the distance to the hotspot from angularDistance.
    */
   public        float[]                          resXY = new float[3];

   /**
    * Set on whichever instance builds the shared sphere.
    */
   private       float[]                          commonMesh;

   // VR HOTSPOTS PROPERTIES //
   public static boolean VR_HOTSPOT_VISIBLE = true;

   /**
    * Range of the VR sphere scale in mm, converted to model units through Lepton.MODEL.mm in
    * render; the property defaults are 50 and 30, and recalcSize may overwrite both.
    */
   private static float VR_HOTSPOT_SIZE_MAX_MM = 10f; // Max. size of hotspot in mm.
   private static float VR_HOTSPOT_SIZE_MIN_MM = 2f;  // Min. size of hotspot in mm.

   /**
    * Angular sizes used by recalcSize and by the pointing threshold in pointingToHotspot.
    */
   private static float VR_HOTSPOT_SIZE_MAX_DEG = 0.5f; // Max. size of hotspot in degrees.
   private static float VR_HOTSPOT_SIZE_MIN_DEG = 0.25f; // Min. size of hotspot in degrees.

   /**
    * Over one blink cycle alpha starts at the maximum and falls linearly to the minimum.
    */
   private static float VR_HOTSPOT_ALPHA_MAX = 0.3f;
   private static float VR_HOTSPOT_ALPHA_MIN = 0f;

   /**
    * Cycle length in seconds for each hotspot's blink.
    */
   private static float VR_HOTSPOT_PERIOD = 2f; // Period of delay blinking in sec.
   private static float VR_HOTSPOT_DELAY_TIME = 1.5f; // Delay time before blinking.

   /**
    * Base colour, which render multiplies by the current alpha.
    */
   private static float VR_HOTSPOT_R = 0.0f;
   private static float VR_HOTSPOT_G = 0.3f;
   private static float VR_HOTSPOT_B = 0.8f;

   /**
    * Largest VR scale in model units, refreshed on each VR render.
    */
   public float maxVRScale = 1.0f;
   /**
    * blinkFast divides the period by this, so 2 s becomes 0.25 s.
    */
   private static float VR_HOTSPOT_FREQ_MULTIPLIER = 8.0f; // Multiplier for hotspots that participant is selecting.

   /**
    * Current cycle length, and the time from which the cycle phase is measured.
    */
   private double period;
   private double hotspotsAnimationStartTime;

   private static boolean propertiesAreSet = false;

   /**
    * Read once, lazily, from the first hotspot built or rendered. Both visibility keys must be true.
    */
   public static void getHotspotsProperties() {
      // Visibility ends up false if either key is false; "vr-hotspot-freq" actually supplies the
      // period in seconds.
      VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspot-visible", true);

      if (VR_HOTSPOT_VISIBLE) VR_HOTSPOT_VISIBLE = UI.getBooleanProp("vr-hotspots-visible", true);

      VR_HOTSPOT_SIZE_MAX_MM = UI.getFloatProp("vr-hotspot-max-size-mm", 50f);
      VR_HOTSPOT_SIZE_MIN_MM = UI.getFloatProp("vr-hotspot-min-size-mm", 30f);

      VR_HOTSPOT_SIZE_MAX_DEG = UI.getFloatProp("vr-hotspot-max-size-deg", 0.5f);
      VR_HOTSPOT_SIZE_MIN_DEG = UI.getFloatProp("vr-hotspot-min-size-deg", 0.25f);

      VR_HOTSPOT_ALPHA_MAX = UI.getFloatProp("vr-hotspot-alpha-max", 0.3f);
      VR_HOTSPOT_ALPHA_MIN = UI.getFloatProp("vr-hotspot-alpha-min", 0f);

      VR_HOTSPOT_PERIOD = UI.getFloatProp("vr-hotspot-freq", 2f);
      VR_HOTSPOT_FREQ_MULTIPLIER = UI.getFloatProp("vr-hotspot-freq-multiplier", 8f);

      VR_HOTSPOT_R = UI.getFloatProp("vr-hotspot-r", 0f);
      VR_HOTSPOT_G = UI.getFloatProp("vr-hotspot-g", 0.3f);
      VR_HOTSPOT_B = UI.getFloatProp("vr-hotspot-b", 0.8f);

      VR_HOTSPOT_DELAY_TIME = UI.getFloatProp("vr-hotspot-delay-time", 1.5f);

      propertiesAreSet = true;
   }

   /**
    * Leaves the hotspot uncounted, with hotspotIndex 0 and no mesh.
    */
   public LeptonHotspot() { }

   /**
    * flds[0] is ignored; 1 is the id, 2 the object id, 3 to 5 the centre, 6 the radius, and 7 and
    * 8 flags that count only on the exact string "true". A short array or a bad number is caught
    * and printed, which leaves a partly filled hotspot that is not counted when the failure comes
    * before the index is assigned.
    */
   public LeptonHotspot(String[] flds) {
      try {
         hotspotID = flds[1];
         objectID = flds[2];
         x = Float.parseFloat(flds[3]);
         y = Float.parseFloat(flds[4]);
         z = -Float.parseFloat(flds[5]);
         radius = Float.parseFloat(flds[6]);
         alwaysVisible = (flds[7].equals("true"));
         updateEveryFrame = (flds[8].equals("true"));
         object = null;
         objectIndex = 0;
         visible = false;
         screenX = 0;
         screenY = 0;
         screenRadius = 0;
         vert = null;
         mesh = null;
         vcnt = 0;
         // commonVboID stays -1 until render uploads the buffer, so each constructor before then
         // rebuilds the unit sphere at the origin.
         if (USE_COMMON_VBO) {
            if (commonVboID[0] == -1) {
               sphericalMesh(6, 7, 0, 0, 0, 1);
               commonHotspotFCNT = fCount;
               commonHotspotVCNT = vcnt;
               commonMesh = mesh;
            }
            // This instance's vcnt stays 0 unless it built the mesh; drawing uses
            // commonHotspotVCNT.
            vboID = commonVboID;
            fCount = commonHotspotFCNT;
         } else
            sphericalMesh(6, 7, x, y, z, radius);
         hotspotIndex = ++hotspotCount;
         if (!propertiesAreSet) getHotspotsProperties();
         // Starting time is moved back by a random part of the period, so hotspots start their
         // cycles at different phases.
         hotspotsAnimationStartTime = Lepton.getTime() - Math.random() * VR_HOTSPOT_PERIOD;
         period = VR_HOTSPOT_PERIOD;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Copies vertex n's position into output slot vcnt at an 8-float stride, leaving the other five
    * floats untouched.
    */
   private void addVertex(int n) {
      mesh[vcnt * 8] = vert[n * 3];
      mesh[vcnt * 8 + 1] = vert[n * 3 + 1];
      mesh[vcnt * 8 + 2] = vert[n * 3 + 2];

      vcnt++;
   }

   /**
    * Builds a latitude-longitude sphere with LAT rings of LON points between two poles: vertex 0
    * is the top pole, then the rings, then the bottom pole last. For LAT=6 and LON=7 this gives
    * fCount = 14 + 70 = 84 triangles, nCoords = 44, a mesh of 2016 floats and a final vcnt of 252.
    */
   public void sphericalMesh(int LAT,int LON,float x,float y,float z,float radius) {

      // Calculates number of faces and vertex coordinates
      fCount = (LON) * 2 + 2 * LON * (LAT - 1);
      int nCoords = 2 + LON * (LAT);
      vert = new float[nCoords * 3];
      mesh = new float[fCount * 3 * 8];

      int i = 0;
      vert[i++] = x;
      vert[i++] = y+radius;
      vert[i++] = z;


      // Calculates all the vertices
      for (int k=0;k<LAT;k++) {
         // phi runs from PI/(LAT+1) to LAT*PI/(LAT+1), which leaves out the poles; for LAT=6 it
         // steps by PI/7.
         double phi = Math.PI * (k+1) / (LAT+1);
         double sphi = Math.sin(phi);
         double yt = radius * Math.cos(phi);
         for (int j=0;j<LON;j++) {
            double theta = -2.0 * Math.PI * j / LON;
            double cost = Math.cos(theta);
            double sint = Math.sin(theta);
            double rc = radius * cost * sphi;
            double rs = radius * sint * sphi;
            vert[i++] = (float)(x + rc);
            vert[i++] = (float)(y + yt);
            vert[i++] = (float)(z - rs);
         }
      }
      vert[i++] = 0+x;
      vert[i++] = 0+y-radius;
      vert[i++] = 0+z;

      // Assigns vertices to triangles
      vcnt = 0;
      for (int k=0;k<LAT;k++) {
         // base is the index of ring k's first vertex; (j+1)%LON makes the last column close the
         // ring back to its first point.
         int base = 1 + k*LON;
         for (int j=0;j<LON;j++) {
            int vn = (j + 1) % LON;
            // The first ring forms a fan of triangles around the top pole.
            if (k==0) {
               addVertex(0);
               addVertex(base + vn);
               addVertex(base + j);
            } else {
               // Each cell between ring k-1 (base - LON) and ring k becomes two triangles.
               addVertex(base + j);
               addVertex(base + vn - LON);
               addVertex(base + vn);
               addVertex(base + j);
               addVertex(base + j - LON);
               addVertex(base + vn - LON);
               // The last ring also gets a fan around the bottom pole, which is vertex nCoords-1.
               if (k==LAT-1) {
                  addVertex(nCoords - 1);
                  addVertex(base + j);
                  addVertex(base + vn);
               }
            }
         }
      }

      vert = null;
   }

   /**
    * Skips objects that are partly transparent. With the shared buffer, the first render that
    * finds no buffer builds and uploads it, which needs the GL context current on the calling
    * thread.
    */
   public void render(boolean vr) {
      if (object != null && object.effectiveAlpha < 1.0f) {
         return;
      }

      if (!propertiesAreSet) getHotspotsProperties();

      if (USE_COMMON_VBO) {
         if (commonVboID[0] == -1) {
            sphericalMesh(6, 7, 0, 0, 0, 1);
            commonHotspotFCNT = fCount;
            commonHotspotVCNT = vcnt;
            commonMesh = mesh;

            GLES20.glGenBuffers(1, commonVboID, 0);

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
            // The size is vcnt*8 floats of 4 bytes each, which is 8064 bytes for the 252 vertices
            // of the default sphere.
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vcnt * 4 * 8,
                                FloatBuffer.wrap(commonMesh), GLES20.GL_STATIC_DRAW);

            // mesh is dropped, but commonMesh still holds the array.
            mesh = null;

            commonHotspotFCNT = fCount;

            Log.w(TAG, "******* Create hotspots VBO");
         }
         vboID = commonVboID;
         fCount = commonHotspotFCNT;
      } else if (vboID[0] == -1) {
         GLES20.glGenBuffers(1, vboID, 0);

         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

         GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, vcnt * 4 * 8,
                             FloatBuffer.wrap(mesh), GLES20.GL_STATIC_DRAW);

         mesh = null;
      }

      // Hotspots visualization
      final int STRIDE    =  8 * 4; // =  X,  Y,  Z,  TX,  TY, NX, NY, NZ = 8 items * 4 bytes per item.

      final int X_OFFSET  =  0 * 4;
      final int TX_OFFSET =  3 * 4;
      final int NX_OFFSET =  5 * 4; // Vertex normal offset.

      if (USE_COMMON_VBO)
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, commonVboID[0]);
      else
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vboID[0]);

      // Attributes 0, 1 and 2 are position, texture coordinate and normal; the last two read zeros
      // from the mesh.
      GLES20.glEnableVertexAttribArray(0);
      GLES20.glVertexAttribPointer(0, 3, GLES20.GL_FLOAT, false, STRIDE, X_OFFSET);

      GLES20.glEnableVertexAttribArray(1);
      GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, STRIDE, TX_OFFSET);

      GLES20.glEnableVertexAttribArray(2);
      GLES20.glVertexAttribPointer(2, 3, GLES20.GL_FLOAT, false, STRIDE, NX_OFFSET);

      // A failed lookup returns after the attributes are bound but before any draw, and sets
      // wrongObjectID.
      if (object == null) {
         if (wrongObjectID) return;
         object = Lepton.MODEL.objects.get(objectID);
         Log.d(TAG, "Object assigned to hotspot " + hotspotID + " this.objectID=" + objectID + "  " + (object != null));
         if (object == null) {
            wrongObjectID = true;
            return;
         } else
            objectIndex = object.objIndex;
      }

      if (!wrongObjectID) {
         if (USE_COMMON_VBO) {
            // The chain is translate to the centre, then the VR or radius scale, then division by
            // the object's scale factors, all premultiplied by the object's matrices; the
            // controller matrix is taken before any scaling.
            MatrUtil.loadTranslate(LeptonRenderer.tempMatr, x, y, z);
            MatrUtil.multiply(worldTransformForController, object.worldTransform, LeptonRenderer.tempMatr);

            if (vr) {
               // Calculating hotspot size and alpha with accordance to remaining time.
               double currentTime = Lepton.getTime() - hotspotsAnimationStartTime;
               // phase is in [0,1). For example, with period 2 and 3.5 s elapsed, phase = 0.75,
               // alpha = 0.3 - 0.3*0.75 = 0.075 and scale = (30 + 20*0.75)/mm = 45/mm, so the
               // sphere grows while fading and then snaps back.
               double phase = (currentTime) % period / period;
               double hotspotAlpha = VR_HOTSPOT_ALPHA_MAX - (VR_HOTSPOT_ALPHA_MAX - VR_HOTSPOT_ALPHA_MIN) * phase;
               double hotspotScale = (VR_HOTSPOT_SIZE_MIN_MM * 1 + (VR_HOTSPOT_SIZE_MAX_MM - VR_HOTSPOT_SIZE_MIN_MM) * phase) / Lepton.MODEL.mm;
               maxVRScale = VR_HOTSPOT_SIZE_MAX_MM / Lepton.MODEL.mm;
               MatrUtil.scaleApply(LeptonRenderer.tempMatr, (float) hotspotScale, (float) hotspotScale, (float) hotspotScale);
               // The colour is premultiplied by alpha.
               Uniforms.setUniform4f(Uniforms.color, (float) (VR_HOTSPOT_R * hotspotAlpha), (float) (VR_HOTSPOT_G * hotspotAlpha), (float) (VR_HOTSPOT_B * hotspotAlpha), (float) hotspotAlpha);
            } else {
               MatrUtil.scaleApply(LeptonRenderer.tempMatr, radius, radius, radius);
            }
            MatrUtil.scaleApply(LeptonRenderer.tempMatr, 1.0f/object.scaleX,1.0f/object.scaleY,1.0f/object.scaleZ);
            MatrUtil.multiply(worldTransform, object.worldTransform, LeptonRenderer.tempMatr);

            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, worldTransform);

            MatrUtil.multiply(LeptonRenderer.tempMatr1, object.projectionModelViewMatrix, LeptonRenderer.tempMatr);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, LeptonRenderer.tempMatr1);
         } else {
            // The baked mesh is already in object coordinates, so the object's matrices are used
            // unchanged.
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewProjectionMatrix, object.projectionModelViewMatrix);
            Uniforms.setUniformMatrix4x4(Uniforms.modelViewMatrix, object.worldTransform);
         }

         if (!vr) {
            if (Lepton.VISUALIZE_HOTSPOTS)
               Uniforms.setUniform4f(Uniforms.color, 0, 0, 1, 1);
            else
               LeptonObject.setObjectColor(hotspotIndex + Lepton.MODEL.objectCount);
         }

         // Drawn flat: no texture, filter or lighting.
         Uniforms.setUniform1i(Uniforms.isTextured, 0);
         Uniforms.setUniform1i(Uniforms.isFiltered, 0);
         Uniforms.setUniform1i(Uniforms.isLit, 0);
         
         LeptonMaterial.enableCullFace(false);

         // Depth testing hides the sphere behind nearer geometry, and with depth writes off the
         // sphere itself occludes nothing.
         GLES20.glDepthMask(false);
         GLES20.glEnable(GLES20.GL_DEPTH_TEST);

         // Outside VR, blending is off so the index colour lands unaltered; in VR the current
         // blend state is kept.
         if (!vr) GLES20.glDisable(GLES20.GL_BLEND);

         if (USE_COMMON_VBO)
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, commonHotspotVCNT);
         else
            GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, vcnt);

         // Restores depth writes and culling and rebinds the object buffer that later draws
         // expect.
         GLES20.glDepthMask(true);
         LeptonMaterial.enableCullFace(true);
         GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[LeptonRenderer.currentVBO]);
      }
   }

   /**
    * Copies the whole framebuffer into PIXEL_BUFFER in 4-row strips, bottom row first as GL reads.
    * With h = 10 the strips start at rows 0, 4 and 8, and the last one is cut to 2 rows.
    */
   public static void readPixelBuffer() {
      int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight;
      if (LeptonRenderer.PIXEL_BUFFER == null || LeptonRenderer.PIXEL_BUFFER.length != w * h)
         LeptonRenderer.PIXEL_BUFFER = new int[w * h];
      double t = Lepton.getTime();
      int step = 4;
      int[] data = new int[step * w];
      for (int y = 0; y < h; y += step) {
         if (y + step >= h) step = h - y;
         GLES20.glReadPixels(0, y, w, step, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, IntBuffer.wrap(data));
         System.arraycopy(data, 0, LeptonRenderer.PIXEL_BUFFER, y * w, step * w);
      }
      Log.e(TAG, "***** readPixelBuffer() ***** time=" + (Lepton.getTime() - t));
   }

   /**
    * glFinish makes the read see the completed frame. Hotspots on fully transparent objects are
    * hidden unless alwaysVisible, and alwaysVisible ones are accepted wherever they project.
    */
   public static void getHotspotsObjects() {
      if (hotspotCount == 0) return;

      GLES20.glFinish();

      for (int j = 0; j < hotspotCount; j++) {
         LeptonHotspot hotspot = Lepton.hotspots.elementAt(j);
         if (hotspot.object == null) {
            hotspot.object = Lepton.MODEL.objects.get(hotspot.objectID);
            if (hotspot.object == null) {
               // Marking objectIndex -1 logs an unknown object id only once per hotspot.
               if (hotspot.objectIndex != -1) {
                  hotspot.visible = false;
                  Log.e(TAG, "Wrong object ID " + hotspot.objectID + " of hotspot " + hotspot.hotspotIndex);
                  hotspot.objectIndex = -1;
               }
               continue;
            } else {
               hotspot.objectIndex = hotspot.object.objIndex;
            }
         }

         if (!hotspot.alwaysVisible && hotspot.object.effectiveAlpha == 0) {
            hotspot.visible = false;
            continue;
         }

         hotspot.scrP = hotspot.object.screenCoords(hotspot.x, hotspot.y, hotspot.z);
         if (hotspot.alwaysVisible) {
            hotspot.screenX = hotspot.scrP.x;
            hotspot.screenY = hotspot.scrP.y;
            hotspot.visible = true;
         } else if (hotspot.scrP.x < 1                 || hotspot.scrP.x >= LeptonRenderer.framebufferWidth - 1 ||
                    hotspot.scrP.y < 1                 || hotspot.scrP.y >= LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT - 1) {
            hotspot.visible = false;
         } else {
            // Screen y counts from the top and GL rows from the bottom, so the row is height - y -
            // 1, less 1 to centre the patch; with height 1000 and y 100 the rows read are 898 to
            // 900.
            GLES20.glReadPixels(hotspot.scrP.x - PIXEL_SIDE / 2,
                                LeptonRenderer.framebufferHeight - hotspot.scrP.y - 1 - PIXEL_SIDE / 2,
                                PIXEL_SIDE, PIXEL_SIDE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                                IntBuffer.wrap(hotspot.objectPixel));
            // The hotspot becomes visible as soon as any of the 9 pixels decodes to its object's
            // index.
            for (int k = 0; k < PIXEL_COUNT; k++) {
               int objpix = numberFromColor(hotspot.objectPixel[k], false);
               if (objpix == hotspot.objectIndex) {
                  hotspot.visible = true;
                  break;
               }
            }
         }
      }
   }

   /**
    * Draws only hotspots that the picking passes marked visible.
    */
   public static void renderHotspots(boolean vr) {
      for (int j = 0; j < hotspotCount; j++) {
         LeptonHotspot hotspot = Lepton.hotspots.elementAt(j);
         if (hotspot.visible) {
            hotspot.render(vr);
         }
      }
   }

   /**
    * Runs after the hotspots were drawn in index colours. Each checked hotspot is first cleared
    * and then kept only if a pixel in its patch shows its own index, or on the GT-I9300 model if
    * any pixel differs from the patch saved in getHotspotsObjects.
    */
   public static void findVisibleHotspots() {
      GLES20.glFinish();

      for (int j = 0; j < hotspotCount; j++) {
         LeptonHotspot h = Lepton.hotspots.elementAt(j);
         // alwaysVisible hotspots keep their state, and hotspots already hidden are not reread.
         if (h.alwaysVisible || !h.visible) continue;

         GLES20.glReadPixels(h.scrP.x - PIXEL_SIDE / 2,
                             LeptonRenderer.framebufferHeight - h.scrP.y - 1 - PIXEL_SIDE / 2,
                             PIXEL_SIDE, PIXEL_SIDE, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE,
                             IntBuffer.wrap(hotspotPixel));

         h.visible = false;

         for (int k = 0; k < PIXEL_COUNT; k++) {
            int hotspotIndex = numberFromColor(hotspotPixel[k], true);
            boolean visualize;
            if (Build.MODEL.equals("GT-I9300")) {
               if (hotspotPixel[k] != h.objectPixel[k])
                  visualize = true;
               else
                  visualize = false;
            } else {
               if (hotspotIndex == h.hotspotIndex)
                  visualize = true;
               else
                  visualize = false;
            }
            if (visualize) {
               h.screenX = h.scrP.x;
               h.screenY = h.scrP.y;
               h.screenRadius = DEFAULT_SCREEN_RADIUS;
               h.visible = true;
               break;
            }
         }
      }
   }

   /**
    * Without the offscreen buffer, each channel is rounded to 3 bits by (c+16)>>5 and the index is
    * b<<6 | g<<3 | r, from 0 to 511. For example red 32 with green and blue 0 gives (48>>5) = 1,
    * so index 1.
    */
   public static int numberFromColor(int pixel, boolean hotspot) {
      int objind;
      if (USE_FBO) objind = (pixel >> 24) & 0xFF;
      else {
         int red = (pixel >> 16) & 0xFF;
         int r = ((((red + 16) >> 5) & 0x07));
         int green = (pixel >> 8) & 0xFF;
         int g = ((((green + 16) >> 5) & 0x07));
         int blue = (pixel >> 0) & 0xFF;
         int b = ((((blue + 16) >> 5) & 0x07));
         objind = (b << 6) | (g << 3) | r;
      }
      // Hotspot colours were offset by objectCount when drawn, so this restores hotspotIndex.
      if (hotspot) objind -= Lepton.MODEL.objectCount;
      return objind;
   }

   // Trackings

   public static void trackHotspot(String ids) {
      Lepton.TRACK_HOTSPOT = null;

      for (int j = 0; j < Lepton.MODEL.objectsVector.size(); j++) {
         LeptonObject obj = Lepton.MODEL.objectsVector.elementAt(j);
         if (obj.trackedHotspots != null) obj.trackedHotspots.clear();
      }
      LeptonRenderer.trackedHotspotsList = null;
      if (ids == null || ids.equals("null")) return;
      String hotspotIDs[] = ids.split(",");
      if (hotspotIDs.length == 1) {
         for (int j = 0; j < Lepton.hotspots.size(); j++) {
            LeptonHotspot h = Lepton.hotspots.elementAt(j);
            if (h.hotspotID.equals(ids)) {
               Lepton.TRACK_HOTSPOT = h;
               Log.d(TAG, "lepton.TRACK_HOTSPOT=" + Lepton.TRACK_HOTSPOT.hotspotID);
               for (int k = 0; k < Lepton.MODEL.objectsVector.size(); k++) {
                  LeptonObject obj = Lepton.MODEL.objectsVector.elementAt(k);
               }
               break;
            }
         }
      } else {
         // For a list the builder starts empty, while for a single id it stays null.
         LeptonRenderer.trackedHotspotsList = new StringBuilder(1024);
         Log.w(TAG, "Multiple hotspots " + ids);
         for (int i = 0; i < hotspotIDs.length; i++)
            for (int j = 0; j < Lepton.hotspots.size(); j++) {
               LeptonHotspot h = Lepton.hotspots.elementAt(j);
               if (h.hotspotID.equals(hotspotIDs[i])) {
                  LeptonObject obj = Lepton.MODEL.objects.get(h.objectID);
                  if (obj != null) {
                     // The tracking vector is created on the first hotspot tracked for that
                     // object.
                     if (obj.trackedHotspots == null) obj.trackedHotspots = new Vector<LeptonHotspot>();
                     obj.trackedHotspots.add(h);
                     Log.w(TAG, "Tracked hotspot attached to object " + obj.objID);
                  }
               }
            }
      }
   }

   /**
    * A hotspot that aliases the shared array deletes nothing, so the shared buffer survives
    * per-hotspot release.
    */
   public void release() {
      if (vboID != commonVboID) GLES20.glDeleteBuffers(1, vboID, 0);
   }

   /**
    * Resets the name to -1, so the next constructor and render rebuild and re-upload the shared
    * sphere.
    */
   public void releaseCommonVBO() {
      if (commonVboID[0] != -1) {
         GLES20.glDeleteBuffers(1, commonVboID, 0);
         commonVboID[0] = -1;
      }
   }

   /**
    * Rebuilds when none exists or the framebuffer size changed: an RGBA texture on unit 7 as
    * colour attachment plus a 16-bit depth renderbuffer. It always ends with the offscreen buffer
    * bound, so the following draws go offscreen until resetFBO binds framebuffer 0.
    */
   public static void setFBO() {
      if (fbo[0] == 0 ||
          fboWidth != LeptonRenderer.framebufferWidth || fboHeight != LeptonRenderer.framebufferHeight) {
         if (fbo[0] != 0) {
            GLES20.glDeleteFramebuffers(1, fbo, 0);
            GLES20.glDeleteRenderbuffers(2, rb, 0);
            GLES20.glDeleteTextures(1, tex, 0);
         }

         GLES20.glGenFramebuffers(1, fbo, 0);
         GLES20.glGenRenderbuffers(2, rb, 0);

         GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);

         GLES20.glGenTextures(1, tex, 0);

         GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tex[0]);

         GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
                             LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);

         GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tex[0], 0);

         fboWidth = LeptonRenderer.framebufferWidth;
         fboHeight = LeptonRenderer.framebufferHeight;

         GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, rb[1]);
         GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16,
                                      LeptonRenderer.framebufferWidth, LeptonRenderer.framebufferHeight);

         GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                                          GLES20.GL_RENDERBUFFER, rb[1]);

         // An incomplete status is only logged; the buffer is still bound and used.
         int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
         Log.e(TAG, "***** Framebuffer status=" + status);
         if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT)
               Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT");
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS)
               Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS");
            if (status == GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT)
               Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT");
            if (status == GLES20.GL_FRAMEBUFFER_UNSUPPORTED)
               Log.e(TAG, "***** Framebuffer status=GL_FRAMEBUFFER_UNSUPPORTED");
         }
      }
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
   }

   public static void resetFBO() {
      GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
   }

   /**
    * Returns the first hotspot in list order within the threshold. With max 0.5 degrees that is
    * |angle| <= 0.25/0.75, about 0.333 degrees. It relies on worldTransformForController, so the
    * hotspots must have been rendered on the common-buffer path first.
    */
   public static LeptonHotspot pointingToHotspot(float[] position, float[] worldPos) {
      if (Lepton.hotspots.size() == 0) return null;

      for (int i=0; i<hotspotCount;i++) {
         LeptonHotspot h = Lepton.hotspots.elementAt(i);
         float angle = h.angularDistance(position, worldPos);

         // Pointing detection.
         if (Math.abs(angle) * (0.75) <= VR_HOTSPOT_SIZE_MAX_DEG / 2.0f) return h;
      }
      return null;
   }

   /**
    * Angle in degrees, from 0 to 180, between the ray to the hotspot center and the ray to
    * worldPos, both from position. asin of the cross-product length of two unit vectors gives the
    * angle up to 90; a negative dot product marks the angles past 90. resXY[2] receives the
    * distance to the hotspot.
    */
   public float angularDistance(float[] position, float[] worldPos) {
      // tempVec0 becomes the hotspot centre in world space, the origin of the controller matrix.
      // The VR_Controller temporaries are shared scratch overwritten by each call.
      MatrUtil.multiplyByVec3XYZ(VR_Controller.tempVec0, worldTransformForController, 0, 0, 0);
      MatrUtil.vec3Subtract(VR_Controller.tempVec1, VR_Controller.tempVec0, position);
      resXY[2] = MatrUtil.vec3Length(VR_Controller.tempVec1);
      MatrUtil.vec3Normalize(VR_Controller.tempVec0, VR_Controller.tempVec1);
      MatrUtil.vec3Subtract(VR_Controller.tempVec2, worldPos, position);
      MatrUtil.vec3Normalize(VR_Controller.tempVec1, VR_Controller.tempVec2);
      MatrUtil.vec3CrossProduct(VR_Controller.tempVec2, VR_Controller.tempVec0, VR_Controller.tempVec1);
      float sine = MatrUtil.vec3Length(VR_Controller.tempVec2);
      double alpha = Math.asin(sine);
      // For example sine 0.5 gives 30 degrees, or 150 when the dot product is negative.
      if (VR_Controller.tempVec0[0] * VR_Controller.tempVec1[0] + VR_Controller.tempVec0[1] * VR_Controller.tempVec1[1]
            + VR_Controller.tempVec0[2] * VR_Controller.tempVec1[2] < 0) alpha = Math.PI - alpha;
      return (float) (alpha * 180 / (Math.PI));
   }

   /**
    * Only the period changes and the start time stays, so the phase jumps when the speed switches.
    */
   public void blinkFast(boolean fast) {
      if (fast) period = VR_HOTSPOT_PERIOD / VR_HOTSPOT_FREQ_MULTIPLIER;
      else period = VR_HOTSPOT_PERIOD;
   }

   /**
    * Only in product tour mode, converts the degree sizes to mm at the camera distance as
    * 2*d*tan(deg/2), overwriting the property values. At d = 1000 mm, 0.5 degrees gives about 8.73
    * mm and 0.25 degrees about 4.36 mm.
    */
   public static void recalcSize() { // Fixed hotspot size.
      if (!VR.PRODUCT_TOUR_MODE) return;

      float distMM = LeptonView.CAMERA.dist * Lepton.MODEL.mm;
      VR_HOTSPOT_SIZE_MAX_MM = (float) (distMM * Math.tan((VR_HOTSPOT_SIZE_MAX_DEG / 180.0 * Math.PI / 2)) * 2);
      VR_HOTSPOT_SIZE_MIN_MM = (float) (distMM * Math.tan((VR_HOTSPOT_SIZE_MIN_DEG / 180.0 * Math.PI / 2)) * 2);
   }

}
