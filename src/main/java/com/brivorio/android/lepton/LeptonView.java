package com.brivorio.android.lepton;

import android.util.Log;

/**
 * The orbit camera. It looks at the target (0, y, 0) from distance dist, turned by theta degrees
 * around the Y axis and by phi degrees around the X axis. Positive phi looks from below, as
 * LeptonRenderer.updateReflectionVisibility counts it: the floor reflection shows while phi is
 * under the angle to the floor. Touches and the double tap move the target values; apply() eases the
 * current values towards them, so a move goes on smoothly after the finger has left.
 */
public class LeptonView {

    private static String TAG = "Lepton";

    public static LeptonView CAMERA = null;
    public static boolean CAMERA_SNAPPED = false;
    public static float SCALE_THETA = 1.0f;
    public static boolean THETA_RANGE_SET = false;

    // A drag over the whole view width turns theta by this much; over the whole height, phi.
    private static final float DRAG_THETA = 180, DRAG_PHI = 90;
    private static final float MAX_PHI = 89;

    // Each second the remaining motion shrinks to exp(-EASING): 95% of it is done in 0.37 s.
    private static final float EASING = 8;

    private static final float DOUBLE_TAP_ZOOM = 0.5f;

    public float y, theta, phi, dist = 1, fov = 45, aspect = 1, cx = 0.5f, cy = 0.5f;

    private float targetY, targetTheta, targetPhi, targetDist, minDist, maxDist;

    /**
     * cameraFlds is the model's camera record: camera,y,theta,phi,dist,fov. Without it the camera
     * looks from slightly above at the middle of the model's height, from where the bounding box
     * of the floor extents and the Y extents fits in the view.
     */
    public static void setupFromModel(String[] cameraFlds) {
        LeptonView c = new LeptonView();

        if (cameraFlds != null) {
            c.y = Float.parseFloat(cameraFlds[1]);
            c.theta = Float.parseFloat(cameraFlds[2]);
            c.phi = Float.parseFloat(cameraFlds[3]);
            c.dist = Float.parseFloat(cameraFlds[4]);
            c.fov = Float.parseFloat(cameraFlds[5]);
        } else {
            float dx = Lepton.FLOOR_MAX_X - Lepton.FLOOR_MIN_X, dz = Lepton.FLOOR_MAX_Z - Lepton.FLOOR_MIN_Z;
            float dy = LeptonRenderer.GLOBAL_MAX_Y - LeptonRenderer.GLOBAL_MIN_Y;
            float radius = 0.5f * (float) Math.sqrt(dx * dx + dy * dy + dz * dz);

            c.y = 0.5f * (LeptonRenderer.GLOBAL_MIN_Y + LeptonRenderer.GLOBAL_MAX_Y);
            c.phi = -20;
            c.dist = radius / (float) Math.sin(c.fov / 2 * Lepton.DEG_TO_RAD);
        }

        // Pinch and double tap keep the distance between an eighth and four times the first one.
        c.minDist = c.dist / 8;
        c.maxDist = c.dist * 4;

        c.targetY = c.y;
        c.targetTheta = c.theta;
        c.targetPhi = c.phi;
        c.targetDist = c.dist;

        CAMERA = c;

        Log.d(TAG, "Camera y=" + c.y + " theta=" + c.theta + " phi=" + c.phi + " dist=" + c.dist + " fov=" + c.fov);
    }

    /**
     * Eases towards the target over the time since the last call (Lepton.CAMERA_MOTION_LAST_TIME,
     * which the renderer restarts on resume) and multiplies the camera transform into
     * Lepton.MODELVIEW_MATRIX. thetaIncrement adds to theta for this frame only.
     */
    public void apply(float thetaIncrement) {
        double now = Lepton.getTime();
        float k = 1 - (float) Math.exp(-(now - Lepton.CAMERA_MOTION_LAST_TIME) * EASING);

        Lepton.CAMERA_MOTION_LAST_TIME = now;

        y += (targetY - y) * k;
        theta += (targetTheta - theta) * k;
        phi += (targetPhi - phi) * k;
        dist += (targetDist - dist) * k;

        // Close enough to be invisible: the camera stops exactly on the target.
        if (Math.abs(targetTheta - theta) < 0.01f && Math.abs(targetPhi - phi) < 0.01f &&
            Math.abs(targetDist - dist) < 0.001f * targetDist && Math.abs(targetY - y) < 0.001f * targetDist) {
            y = targetY;
            theta = targetTheta;
            phi = targetPhi;
            dist = targetDist;
        }

        float[] m = Lepton.MODELVIEW_MATRIX;

        MatrUtil.translateApply(m, 0, 0, -dist);
        MatrUtil.rotateXApply(m, -phi);
        MatrUtil.rotateYApply(m, -(theta + thetaIncrement));
        MatrUtil.translateApply(m, 0, -y, 0);
    }

    public boolean isStable() {
        return y == targetY && theta == targetTheta && phi == targetPhi && dist == targetDist;
    }

    /**
     * x and y are 0..1 of the view, y from the top. The target height moves to where the tapped
     * point is seen at the target's depth, and the distance halves.
     */
    public void doubleTapZoom(float x, float y) {
        int w = LeptonRenderer.framebufferWidth, h = LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT;
        float ratio = (float) w / h;

        // The projection shifts the centre by cy and scales Y by currAspectScale * ratio (see
        // LeptonRenderer.buildProjection). The toolbar sits at the top of the view.
        float ndcY = 1 - 2 * (y * LeptonRenderer.framebufferHeight - LeptonRenderer.TOOLBAR_HEIGHT) / h;
        float centreY = 2 * (cy - 0.5f) * (ratio < 1 ? ratio : 1);
        float up = (ndcY - centreY) * (float) Math.tan(fov / 2 * Lepton.DEG_TO_RAD) * targetDist / (Lepton.currAspectScale * ratio);

        targetY = Math.max(LeptonRenderer.GLOBAL_MIN_Y, Math.min(LeptonRenderer.GLOBAL_MAX_Y, targetY + up));
        targetDist = Math.max(minDist, targetDist * DOUBLE_TAP_ZOOM);

        Log.d(TAG, "Double tap zoom at " + x + "," + y + " to y=" + targetY + " dist=" + targetDist);
    }

    /**
     * dx and dy are the finger's move in 0..1 of the view. Moving right turns the model to the
     * right, moving down shows it more from above.
     */
    void drag(float dx, float dy) {
        targetTheta -= dx * DRAG_THETA * SCALE_THETA;
        targetPhi = Math.max(-MAX_PHI, Math.min(MAX_PHI, targetPhi - dy * DRAG_PHI));
    }

    /**
     * scale is the new finger span over the old one: spreading the fingers moves in.
     */
    void pinch(float scale) {
        targetDist = Math.max(minDist, Math.min(maxDist, targetDist / scale));
    }
}
