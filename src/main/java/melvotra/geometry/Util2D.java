package melvotra.geometry;

/**
 * 2D helpers.
 */
public class Util2D {
    /** Signed angle from a to b, in (-PI, PI]. */
    public static double sAngle(double ax, double ay, double bx, double by) {
        // atan2 of cross and dot; a counterclockwise turn is positive: (1,0) to (0,1) gives PI/2.
        return Math.atan2(ax * by - ay * bx, ax * bx + ay * by);
    }
}
