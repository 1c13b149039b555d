package com.brivorio.android.lepton;

import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Vector;

/**
 * The model's named scripts. A script is all script records with its name; each record moves one
 * field of one object linearly from its from value to its to value between start and
 * start + duration (seconds). The script runs from 0 to the latest end. Lepton.RUNNING is the one
 * playing; the renderer calls performScript() once a frame while isRunning().
 */
public class LeptonScript {

    private static String TAG = "Lepton";

    private static HashMap<String, LeptonScript> scripts = new HashMap<String, LeptonScript>();

    // How the running script plays: backwards, over again, and the time it has run so far.
    private static boolean playReverse, playLoop;
    private static double elapsed;

    // The page and the rendering pause and continue a script each on its own: it goes on only
    // when neither holds it.
    private static boolean pausedByPage, pausedByRendering;

    private String name;
    private Vector<Record> records = new Vector<Record>();
    private float length;

    private static class Record {
        String objectID, property;
        float start, duration, from, to;
        LeptonObject object;

        // The earliest record of its object and property holds the from value until it starts.
        boolean first;
    }

    /**
     * flds: script,name,objectId,start,duration,property,from,to. Records are kept in order of
     * start, those with equal start in file order, so a later one wins. The values of tz and rotY
     * are negated for the file's mirrored z (LeptonModel).
     */
    public static synchronized void addScriptRecord(String[] flds) {
        Record r = new Record();

        r.objectID = flds[2];
        r.start = Float.parseFloat(flds[3]);
        r.duration = Float.parseFloat(flds[4]);
        r.property = flds[5];
        float mirror = r.property.equals("tz") || r.property.equals("rotY") ? -1 : 1;
        r.from = mirror * Float.parseFloat(flds[6]);
        r.to = mirror * Float.parseFloat(flds[7]);

        if (!Arrays.asList("tx", "ty", "tz", "rotY", "alpha").contains(r.property)) {
            Log.w(TAG, "Script " + flds[1] + ": no property " + r.property);
            return;
        }

        LeptonScript s = scripts.get(flds[1]);

        if (s == null) {
            s = new LeptonScript();
            s.name = flds[1];
            scripts.put(s.name, s);
        }

        int i = s.records.size();

        while (i > 0 && s.records.elementAt(i - 1).start > r.start)
            i--;

        s.records.insertElementAt(r, i);
        s.length = Math.max(s.length, r.start + r.duration);
    }

    public static synchronized void clearScripts() {
        scripts.clear();
        Lepton.RUNNING = null;
    }

    /**
     * Stops the running script and plays the named one from its start, or from its end backwards
     * when reverse, over and over when loop. A null or unknown name plays an empty script. A pause by the
     * page does not carry over to the new script; one by the rendering does.
     */
    public static synchronized void playScript(String name, boolean reverse, boolean loop) {
        LeptonScript s = name == null ? null : scripts.get(name);

        Lepton.RUNNING = null;

        // An empty script ends at its first frame, so the renderer's wait for the init script ends
        // even when the model has none.
        if (s == null) {
            if (name != null)
                Log.w(TAG, "No script " + name);

            s = new LeptonScript();
            s.name = name;
        }

        for (int i = 0; i < s.records.size(); i++) {
            Record r = s.records.elementAt(i);

            r.object = Lepton.MODEL.objects.get(r.objectID);
            r.first = true;

            for (int j = 0; j < i && r.first; j++)
                r.first = !(s.records.elementAt(j).objectID.equals(r.objectID) && s.records.elementAt(j).property.equals(r.property));

            if (r.object == null)
                Log.w(TAG, "Script " + name + ": no object " + r.objectID);
        }

        playReverse = reverse;
        playLoop = loop;
        elapsed = 0;
        pausedByPage = false;
        Lepton.LAST_TIME = Lepton.getTime();
        Lepton.RUNNING = s;

        Log.d(TAG, "Script " + name + " started, length " + s.length + " s");
    }

    public static boolean isRunning() {
        return Lepton.RUNNING != null;
    }

    /**
     * Advances the running script by the time since the last call (Lepton.LAST_TIME, which the
     * renderer restarts on resume) unless it is paused, and sets the fields it moves. At its end
     * it sets their final values and stops.
     */
    public static synchronized void performScript() {
        LeptonScript s = Lepton.RUNNING;

        if (s == null)
            return;

        double now = Lepton.getTime();

        if (!pausedByPage && !pausedByRendering)
            elapsed += now - Lepton.LAST_TIME;

        Lepton.LAST_TIME = now;

        if (elapsed >= s.length && playLoop && s.length > 0)
            elapsed %= s.length;

        float t = (float) Math.min(elapsed, s.length);

        s.apply(playReverse ? s.length - t : t);

        if (elapsed >= s.length) {
            Lepton.RUNNING = null;

            Log.d(TAG, "Script " + s.name + " ended");
        }
    }

    private void apply(float t) {
        for (int i = 0; i < records.size(); i++) {
            Record r = records.elementAt(i);

            if (r.object == null || (t < r.start && !r.first))
                continue;

            float f = t <= r.start ? 0 : t >= r.start + r.duration ? 1 : (t - r.start) / r.duration;
            float v = r.from + (r.to - r.from) * f;

            switch (r.property) {
                case "tx": r.object.tx = v; break;
                case "ty": r.object.ty = v; break;
                case "tz": r.object.tz = v; break;
                case "rotY": r.object.rotY = v; break;
                case "alpha": r.object.alpha = v; break;
            }
        }
    }

    /**
     * byPage tells the page's pause from the rendering's (LeptonRenderer.pause passes false).
     */
    public static synchronized void pauseScript(boolean byPage) {
        if (byPage)
            pausedByPage = true;
        else
            pausedByRendering = true;
    }

    public static synchronized void continueScript(boolean byPage) {
        if (byPage)
            pausedByPage = false;
        else
            pausedByRendering = false;
    }
}
