package com.brivorio.android.lepton;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Vector;

/**
 * A model file of the synced content: one record a line, comma-separated, the first field naming
 * the record (mm, flag, init, camera, material, object, part, v, hotspot, script). load() runs on
 * the GL thread; a file it cannot read leaves Lepton.SCENE null.
 * The file's z is mirrored on load (z' = -z), as LeptonHotspot does for a hotspot's z: a vertex's
 * position and normal z, an object's tz and rotY (LeptonObject) and a script's tz and rotY values
 * (LeptonScript) are negated. So a face counter-clockwise seen from outside in the file is
 * clockwise once loaded, the side the passes draw: they cull GL_FRONT, and the floor reflection,
 * mirrored in y, GL_BACK.
 */
public class LeptonModel {
    private static String TAG = "Lepton";

    public HashMap<String, LeptonObject> objects = new HashMap<String, LeptonObject>();
    public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();
    public int objectCount = 0;
    public float mm = 1000;
    public boolean hasEHL = false;
    public boolean is2D = false;

    HashMap<String, LeptonMaterial> materials = new HashMap<String, LeptonMaterial>();

    public void load(String name) {
        Lepton.SCENE = null;
        Lepton.INIT_SCRIPT_NAME = null;
        // Hotspot indices start at 1 for every model.
        Lepton.hotspots.clear();
        LeptonHotspot.hotspotCount = 0;

        byte[] data = ContentManagerQS.loadFileBytes(name);

        if (data == null) {
            Log.e(TAG, "Model file " + name + " cannot be read");
            return;
        }

        LeptonObject root = new LeptonObject();
        LeptonObject current = null;
        LeptonObject.Part part = null;
        String[] camera = null;
        float[] v = new float[8 * 1024];
        int nv = 0, lineNo = 0;

        try {
            for (String line : new String(data, StandardCharsets.UTF_8).split("\n")) {
                lineNo++;
                line = line.trim();

                if (line.length() == 0 || line.startsWith("#"))
                    continue;

                String[] f = line.split(",", -1);
                String record = f[0];

                if (record.equals("v")) {
                    if (part == null || f.length < 9)
                        throw new IllegalArgumentException("vertex outside a part or short");

                    if ((nv + 1) * 8 > v.length) {
                        float[] grown = new float[v.length * 2];
                        System.arraycopy(v, 0, grown, 0, nv * 8);
                        v = grown;
                    }

                    for (int i = 0; i < 8; i++)
                        v[nv * 8 + i] = (i == 2 || i == 7 ? -1 : 1) * Float.parseFloat(f[i + 1]);

                    nv++;
                    part.length++;
                } else if (record.equals("mm"))
                    mm = Float.parseFloat(f[1]);
                else if (record.equals("flag")) {
                    if (f[1].equals("2d"))
                        is2D = true;
                    else if (f[1].equals("ehl"))
                        hasEHL = true;
                } else if (record.equals("init"))
                    Lepton.INIT_SCRIPT_NAME = f[1];
                else if (record.equals("camera")) {
                    for (int i = 1; i < 6; i++)
                        Float.parseFloat(f[i]);
                    camera = f;
                } else if (record.equals("material")) {
                    LeptonMaterial m = new LeptonMaterial(f);
                    materials.put(m.id, m);
                } else if (record.equals("object")) {
                    LeptonObject parent = f[2].length() == 0 ? root : objects.get(f[2]);

                    if (parent == null || objects.containsKey(f[1]))
                        throw new IllegalArgumentException("unknown parent or repeated object " + f[1]);

                    current = new LeptonObject(f, parent);
                    current.objIndex = ++objectCount;
                    objects.put(current.objID, current);
                    objectsVector.add(current);
                    part = null;
                } else if (record.equals("part")) {
                    LeptonMaterial m = materials.get(f[1]);

                    if (current == null || m == null)
                        throw new IllegalArgumentException("part outside an object or of unknown material " + f[1]);

                    checkPart(part);
                    part = current.addPart(m, nv);
                } else if (record.equals("hotspot")) {
                    // LeptonHotspot keeps a half-read hotspot, so its numbers are checked first.
                    for (int i = 3; i < 7; i++)
                        Float.parseFloat(f[i]);
                    if (f.length < 9)
                        throw new IllegalArgumentException("short hotspot");

                    Lepton.hotspots.add(new LeptonHotspot(f));
                } else if (record.equals("script"))
                    LeptonScript.addScriptRecord(f);
                else
                    Log.w(TAG, "Unknown record " + record + " in line " + lineNo + " of " + name);
            }

            checkPart(part);
        } catch (Exception e) {
            Log.e(TAG, "Model file " + name + " is broken in line " + lineNo + ": " + e);
            unload();
            return;
        }

        // All vertices go to one buffer, drawn by offset and count.
        Lepton.COMMON_VERTEX_BUFFER_INDEX = 0;
        GLES20.glGenBuffers(1, LeptonObject.vboID, 0);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, LeptonObject.vboID[0]);
        GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, nv * 8 * 4, FloatBuffer.wrap(v, 0, nv * 8), GLES20.GL_STATIC_DRAW);
        LeptonRenderer.setGlobalBufferObject(Lepton.COMMON_VERTEX_BUFFER_INDEX, true);

        root.createChildrenArrays();
        root.transform(false);

        for (int i = 0; i < objectsVector.size(); i++)
            objectsVector.elementAt(i).measure(v);

        setExtents(v);

        Lepton.SCENE = root;

        Log.d(TAG, "Model " + name + ": " + objectCount + " objects, " + nv / 3 + " triangles, " +
                   LeptonHotspot.hotspotCount + " hotspots, mm=" + mm);

        LeptonView.setupFromModel(camera);
    }

    private static void checkPart(LeptonObject.Part part) {
        if (part != null && part.length % 3 != 0)
            throw new IllegalArgumentException("part of " + part.length + " vertices is not triangles");
    }

    /**
     * The floor extents are the model's box as loaded, the floor lying at its lowest point. The
     * global Y and Z ranges start from the same box; frames then keep them current.
     */
    private void setExtents(float[] v) {
        float[] b = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        float[] p = new float[3];

        for (int i = 0; i < objectsVector.size(); i++) {
            LeptonObject o = objectsVector.elementAt(i);

            for (int j = 0; j < o.parts.size(); j++) {
                LeptonObject.Part part = o.parts.get(j);

                for (int n = part.offset; n < part.offset + part.length; n++) {
                    MatrUtil.multiplyByVec3XYZ(p, o.modelTransform, v[n * 8], v[n * 8 + 1], v[n * 8 + 2]);

                    for (int k = 0; k < 3; k++) {
                        b[k] = Math.min(b[k], p[k]);
                        b[k + 3] = Math.max(b[k + 3], p[k]);
                    }
                }
            }
        }

        if (b[0] > b[3])
            b = new float[6];

        Lepton.FLOOR_MIN_X = b[0]; Lepton.FLOOR_MIN_Y = b[1]; Lepton.FLOOR_MIN_Z = b[2];
        Lepton.FLOOR_MAX_X = b[3]; Lepton.FLOOR_MAX_Y = b[4]; Lepton.FLOOR_MAX_Z = b[5];

        LeptonRenderer.GLOBAL_MIN_Y = b[1];
        LeptonRenderer.GLOBAL_MAX_Y = b[4];
        Lepton.GLOBAL_MIN_Z = b[2];
        Lepton.GLOBAL_MAX_Z = b[5];
    }

    /**
     * Frees the vertex buffer, the textures, the hotspots with their common buffer, the scripts
     * and the scene.
     */
    public void unload() {
        if (LeptonObject.vboID[0] != 0)
            GLES20.glDeleteBuffers(1, LeptonObject.vboID, 0);
        LeptonObject.vboID[0] = 0;

        for (LeptonMaterial m : materials.values())
            m.release();
        materials.clear();

        for (int i = 0; i < Lepton.hotspots.size(); i++)
            Lepton.hotspots.elementAt(i).release();
        new LeptonHotspot().releaseCommonVBO();
        Lepton.hotspots.clear();
        LeptonHotspot.hotspotCount = 0;
        Lepton.TRACK_HOTSPOT = null;
        LeptonRenderer.trackedHotspotsList = null;

        LeptonScript.clearScripts();

        objects.clear();
        objectsVector.clear();
        Lepton.SCENE = null;
    }
}
