package com.brivorio.android.lepton;

public class LeptonVRImage {
    public static int commonVBOID = -1;
    public String imageID;
    public float[] pointedUV = new float[3];

    public static class Sensor {
        public LeptonVRImage image;
        public String sensorID;
    }

    public static void adjustClippingPlanes() { }
    public static void deleteAllVRImages() { }
    public static Sensor pointingToSensor(float[] origin, float[] tip) { return null; }
    public static void releaseReleased() { }
    public static void renderImages(boolean opaque) { }
}
