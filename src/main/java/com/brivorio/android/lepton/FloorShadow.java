package com.brivorio.android.lepton;

public class FloorShadow {
    public void reset() { }
    public void prepareFloorParameters() { }
    public void prepare() { }
    public void render() { }
}
