package melvotra.geometry;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Ray from origin along the unit vector dir, of the given length.
 */
public class Ray3d {
    public Point3d origin;
    public Vector3d dir;
    public double length;

    public Ray3d(Point3d from, Point3d to) {
        origin = new Point3d(from);
        dir = Util3D.vector(from, to);
        // The from-to distance is taken before dir is normalized.
        length = dir.length();
        dir.normalize();
    }

    /**
     * Arguments are stored as given; get and distance assume dir has unit length.
     */
    public Ray3d(Point3d origin, Vector3d dir, double length) {
        this.origin = origin;
        this.dir = dir;
        this.length = length;
    }

    public Point3d p1() {
        return origin;
    }

    public Point3d p2() {
        // The far end only while dir has unit length.
        return get(length);
    }

    /** origin + t*dir */
    public Point3d get(double t) {
        return Util3D.linePoint(origin, dir, t);
    }

    /** Same as {@link #get}. */
    public Point3d evaluate(double t) {
        return get(t);
    }

    /** Parameter of p's projection on the ray, (p - origin).dir. */
    public double distance(Point3d p) {
        return Util3D.tOnLine(origin, dir, p);
    }
}
