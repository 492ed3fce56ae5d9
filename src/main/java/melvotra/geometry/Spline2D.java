/*
 * Quadratic and cubic Bezier curves in 2D behind IParametric2D, with a shared nearest-point search
 * that works only through get. Each subclass evaluates with its Bernstein weights. reverse
 * reverses the control points, which gives the same curve traced backwards. append adds the curve
 * to a Path2D whose current point must already be the start point.
 */
package melvotra.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/**
 * 2D Bezier segments.
 */
public abstract class Spline2D implements IParametric2D {
    /**
     * The number of equal parameter steps scanned before refinement; 32 steps give 33 samples,
     * counting both ends.
     */
    private static final int SAMPLES = 32;

    /** Parameter of the point nearest p: best of SAMPLES steps, then refined by ternary search. */
    public double getClosestT(Point2d p) {
        int best = 0;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i <= SAMPLES; i++) {
            double d = get((double) i / SAMPLES).distanceSquared(p);
            if (d < bestD) {
                bestD = d;
                best = i;
            }
        }
        // Refine within one step either side of the best sample, clamped to [0,1]; for example
        // best=0 gives [0, 1/32]. The ternary search assumes the distance has a single minimum
        // inside this bracket.
        double lo = Math.max(0, best - 1) / (double) SAMPLES, hi = Math.min(SAMPLES, best + 1) / (double) SAMPLES;
        // Each pass keeps two thirds of the bracket, so 60 passes shrink it to about 3e-11 of its
        // starting width.
        for (int k = 0; k < 60; k++) {
            double m1 = lo + (hi - lo) / 3, m2 = hi - (hi - lo) / 3;
            if (get(m1).distanceSquared(p) < get(m2).distanceSquared(p))
                hi = m2;
            else
                lo = m1;
        }
        return (lo + hi) / 2;
    }

    /** Cubic Bezier p0, c1, c2, p3. */
    public static class Cubic extends Spline2D {
        public final Point2d p0, c1, c2, p3;

        public Cubic(Point2d p0, Point2d c1, Point2d c2, Point2d p3) {
            this.p0 = p0;
            this.c1 = c1;
            this.c2 = c2;
            this.p3 = p3;
        }

        @Override
        public Point2d get(double t) {
            // The cubic Bernstein weights sum to 1; at t=0.5 they are 1/8, 3/8, 3/8 and 1/8.
            double s = 1 - t, a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
            return new Point2d(a * p0.x + b * c1.x + c * c2.x + d * p3.x, a * p0.y + b * c1.y + c * c2.y + d * p3.y);
        }

        @Override
        public Cubic reverse() {
            return new Cubic(p3, c2, c1, p0);
        }

        @Override
        public void append(Path2D path) {
            // p0 is not emitted, since curveTo starts from the path's current point, which must
            // already be p0.
            path.curveTo(c1.x, c1.y, c2.x, c2.y, p3.x, p3.y);
        }
    }

    /** Quadratic Bezier p0, c, p2. */
    public static class Quadratic extends Spline2D {
        public final Point2d p0, c, p2;

        public Quadratic(Point2d p0, Point2d c, Point2d p2) {
            this.p0 = p0;
            this.c = c;
            this.p2 = p2;
        }

        @Override
        public Point2d get(double t) {
            // The quadratic weights sum to 1; at t=0.5 they are 1/4, 1/2 and 1/4.
            double s = 1 - t, a = s * s, b = 2 * s * t, d = t * t;
            return new Point2d(a * p0.x + b * c.x + d * p2.x, a * p0.y + b * c.y + d * p2.y);
        }

        @Override
        public Quadratic reverse() {
            return new Quadratic(p2, c, p0);
        }

        @Override
        public void append(Path2D path) {
            // As with the cubic, the start point p0 must already be the path's current point.
            path.quadTo(c.x, c.y, p2.x, p2.y);
        }
    }
}
