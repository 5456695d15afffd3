/*
 * Static helpers that derive a point's angle in degrees and fold any angle into the range 0 up to
 * 360.
 */
package com.syrodex.sousvide.util;

public class GeometryUtils {

    public static double computeAngle(float x, float y) {
        double radians = Math.atan2(y, x);

        // Negating flips the direction, so x=0, y=1 gives atan2 π/2, then -90, then 270 after the
        // wrap below.
        double angleDegrees = radians * -1 / Math.PI * 180f;
        if (angleDegrees < 0) {
            angleDegrees += 360;
        }

        return angleDegrees;
    }

    public static double normalizeAngle(double angle) {
        while (angle < 0) {
            angle += 360;
        }
        while (angle >= 360) {
            angle -= 360;
        }
        return angle;
    }

}
