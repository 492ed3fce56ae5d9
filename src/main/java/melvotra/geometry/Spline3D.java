/*
 * Quadratic and cubic Bezier curves in 3D behind IParametric3D. Each get applies the same
 * Bernstein weights to x, y and z. reverse returns the same curve traced from the other end by
 * reversing the control points.
 */
package melvotra.geometry;

import javax.vecmath.Point3d;

/**
 * 3D Bezier segments.
 */
public abstract class Spline3D implements IParametric3D {

    /** Cubic Bezier p0, c1, c2, p3. */
    public static class Cubic extends Spline3D {
        public final Point3d p0, c1, c2, p3;

        public Cubic(Point3d p0, Point3d c1, Point3d c2, Point3d p3) {
            this.p0 = p0;
            this.c1 = c1;
            this.c2 = c2;
            this.p3 = p3;
        }

        @Override
        public Point3d get(double t) {
            // The weights are (1-t)^3, 3(1-t)^2 t, 3(1-t)t^2 and t^3, so t=0 gives p0 and t=1
            // gives p3.
            double s = 1 - t, a = s * s * s, b = 3 * s * s * t, c = 3 * s * t * t, d = t * t * t;
            return new Point3d(a * p0.x + b * c1.x + c * c2.x + d * p3.x, a * p0.y + b * c1.y + c * c2.y + d * p3.y,
                    a * p0.z + b * c1.z + c * c2.z + d * p3.z);
        }

        @Override
        public Cubic reverse() {
            // The control point objects are shared with this curve, not copied.
            return new Cubic(p3, c2, c1, p0);
        }
    }

    /** Quadratic Bezier p0, c, p2. */
    public static class Quadratic extends Spline3D {
        public final Point3d p0, c, p2;

        public Quadratic(Point3d p0, Point3d c, Point3d p2) {
            this.p0 = p0;
            this.c = c;
            this.p2 = p2;
        }

        @Override
        public Point3d get(double t) {
            // The weights are (1-t)^2, 2(1-t)t and t^2; at t=0.5 half the weight falls on c.
            double s = 1 - t, a = s * s, b = 2 * s * t, d = t * t;
            return new Point3d(a * p0.x + b * c.x + d * p2.x, a * p0.y + b * c.y + d * p2.y, a * p0.z + b * c.z + d * p2.z);
        }

        @Override
        public Quadratic reverse() {
            return new Quadratic(p2, c, p0);
        }
    }
}
