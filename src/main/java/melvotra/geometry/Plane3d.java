package melvotra.geometry;

import java.io.Serializable;
import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

/**
 * Plane x*X + y*Y + z*Z + w = 0; (x,y,z) is the unit normal, or zero for an invalid plane.
 */
public class Plane3d implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable, while equals and hashCode follow the current values, so a plane must not
     * change while it is a hash key.
     */
    public double x, y, z, w;

    public Plane3d() {
    }

    /**
     * Coefficients are stored as given, not normalized, so distance() is a true distance only when
     * (a,b,c) has unit length.
     */
    public Plane3d(double a, double b, double c, double d) {
        x = a;
        y = b;
        z = c;
        w = d;
    }

    /** Plane through onPlane with the given normal (normalized; a zero normal gives an invalid plane). */
    public Plane3d(Vector3d normal, Point3d onPlane) {
        double len = normal.length();
        if (len > 0) {
            x = normal.x / len;
            y = normal.y / len;
            z = normal.z / len;
            // w puts onPlane on the plane: normal (0,0,2) through (0,0,3) gives n = (0,0,1) and w
            // = -3.
            w = -(x * onPlane.x + y * onPlane.y + z * onPlane.z);
        }
    }

    /** Plane best fitting the polygon pts (normal by the right- or left-hand rule). */
    public Plane3d(boolean rightHanded, Point3d... pts) {
        set(rightHanded, pts);
    }

    public void set(boolean rightHanded, Point3d... pts) {
        set(0.0, rightHanded, pts);
    }

    /** Fits the polygon pts; invalid when they are fewer than 3 or collinear within eps. */
    public void set(double eps, boolean rightHanded, Point3d... pts) {
        Vector3d n = Util3D.simplePolygonNormal(Arrays.asList(pts), rightHanded, eps);
        // Degenerate input leaves an all-zero plane, which isValid rejects.
        if (n == null) {
            x = y = z = w = 0;
        } else {
            x = n.x;
            y = n.y;
            z = n.z;
            // pts[0] lies on the plane by construction; the normal is kept as simplePolygonNormal
            // returns it.
            w = -(x * pts[0].x + y * pts[0].y + z * pts[0].z);
        }
    }

    /** False for a zero normal. */
    public boolean isValid() {
        return x * x + y * y + z * z > 0;
    }

    public Vector3d getNormal() {
        return new Vector3d(x, y, z);
    }

    /** n.p + w */
    public double dot(Tuple3d p) {
        return x * p.x + y * p.y + z * p.z + w;
    }

    /** Signed distance of p. */
    public double distance(Point3d p) {
        // Equals the Euclidean distance only for a unit normal.
        return dot(p);
    }

    public Point3d projectOntoPlane(Point3d p) {
        // Dividing by the squared normal length keeps the projection right for non-unit normals;
        // the plane must be valid.
        double d = dot(p) / (x * x + y * y + z * z);
        return new Point3d(p.x - d * x, p.y - d * y, p.z - d * z);
    }

    public void negateEq() {
        x = -x;
        y = -y;
        z = -z;
        w = -w;
    }

    public Plane3d negate() {
        return new Plane3d(-x, -y, -z, -w);
    }

    /** This plane moved by m (coefficients times the inverse of m), normal re-normalized. */
    public Plane3d transformBy(Matrix4d m) {
        Matrix4d inv = new Matrix4d(m);
        inv.invert();
        // Plane coefficients transform as a row vector times the inverse, so n.p + w stays 0 for
        // every moved point.
        double a = x * inv.m00 + y * inv.m10 + z * inv.m20 + w * inv.m30;
        double b = x * inv.m01 + y * inv.m11 + z * inv.m21 + w * inv.m31;
        double c = x * inv.m02 + y * inv.m12 + z * inv.m22 + w * inv.m32;
        double d = x * inv.m03 + y * inv.m13 + z * inv.m23 + w * inv.m33;
        double len = Math.sqrt(a * a + b * b + c * c);
        // A zero-length normal is returned unscaled, and isValid reports it as invalid.
        return len > 0 ? new Plane3d(a / len, b / len, c / len, d / len) : new Plane3d(a, b, c, d);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Plane3d))
            return false;
        Plane3d p = (Plane3d) o;
        // Exact comparison: the same plane with opposite sign or other scale is not equal.
        return x == p.x && y == p.y && z == p.z && w == p.w;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new double[] { x + 0.0, y + 0.0, z + 0.0, w + 0.0 }); // -0.0 hashes as 0.0, as equals has it
    }
}
