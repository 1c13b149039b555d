package com.brivorio.android.lepton;

import java.util.HashMap;
import java.util.Vector;

public class LeptonModel {
    public HashMap<String, LeptonObject> objects = new HashMap<String, LeptonObject>();
    public Vector<LeptonObject> objectsVector = new Vector<LeptonObject>();
    public int objectCount = 0;
    public float mm = 1000;
    public boolean hasEHL = false;
    public boolean is2D = false;

    public void load(String name) { }
    public void unload() { }
}
