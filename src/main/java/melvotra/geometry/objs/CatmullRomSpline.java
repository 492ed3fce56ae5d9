/*
 * One Catmull-Rom curve segment between p1 and p2, with the neighbours p0 and p3 shaping it and
 * knot spacing set by type. get evaluates the curve exactly. Picking, projection and bounds use a
 * fixed 32-step polyline from sample, while meshing uses adaptive subdivision to a tolerance.
 * transform and optimize return this when nothing changes, otherwise a new segment of the same
 * type.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/** One Catmull-Rom segment from p1 to p2, shaped by the neighbours p0 and p3. */
public class CatmullRomSpline extends ACurve {
	private static final long serialVersionUID = 1L;
	/** Number of pieces used for picking and projection */
	private static final int PICK_STEPS = 32;

	/** Knot parametrization: exponent applied to the distances between points */
	public enum Type {
		UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

		public final double alpha;

		Type(double alpha) {
			this.alpha = alpha;
		}
	}

	public final Type type;
	public final Point3d p0, p1, p2, p3;

	public CatmullRomSpline(Type type, Point3d p0, Point3d p1, Point3d p2, Point3d p3) {
		this.type = type;
		this.p0 = p0;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
	}

	/** Point at u in [0,1] (p1 at 0, p2 at 1), Barry-Goldman form */
	public Point3d get(double u) {
		// a duplicated end neighbour (open path) is replaced by its reflection
		Point3d q0 = p0.equals(p1) ? reflect(p2, p1) : p0;
		// Example: p1=(0,0,0) and p2=(1,0,0) with p3 equal to p2 gives q3=(2,0,0).
		Point3d q3 = p3.equals(p2) ? reflect(p1, p2) : p3;
		// Each knot advances by a neighbour distance raised to alpha. u maps linearly onto
		// [t1,t2], so u=0 gives p1 and u=1 gives p2.
		double t0 = 0, t1 = t0 + knot(q0, p1), t2 = t1 + knot(p1, p2), t3 = t2 + knot(p2, q3);
		double t = t1 + u * (t2 - t1);
		// Three levels of linear blends over widening knot ranges; the last, over [t1,t2], yields
		// the curve point.
		Point3d a1 = lerp(q0, p1, t0, t1, t), a2 = lerp(p1, p2, t1, t2, t), a3 = lerp(p2, q3, t2, t3, t);
		Point3d b1 = lerp(a1, a2, t0, t2, t), b2 = lerp(a2, a3, t1, t3, t);
		return lerp(b1, b2, t1, t2, t);
	}

	private double knot(Point3d a, Point3d b) {
		double d = Math.pow(a.distance(b), type.alpha);
		// A zero distance would make two knots equal and divide by zero in lerp, so 1 is used
		// instead. For UNIFORM, pow(d,0) is 1 for every d, including 0.
		return d < 1e-12 ? 1 : d;
	}

	private static Point3d reflect(Point3d p, Point3d about) {
		return new Point3d(2 * about.x - p.x, 2 * about.y - p.y, 2 * about.z - p.z);
	}

	private static Point3d lerp(Point3d a, Point3d b, double ta, double tb, double t) {
		Point3d r = new Point3d();
		// The fraction can fall outside [0,1], in which case interpolate extrapolates.
		r.interpolate(a, b, (t - ta) / (tb - ta));
		return r;
	}

	/** Points along the segment, each piece deviating from the curve by at most tol (fixed steps if tol <= 0) */
	private Point3d[] sample(double tol) {
		List<Point3d> pts = new ArrayList<>();
		pts.add(p1);
		// A tol of 0 or less gives 33 points: p1, 31 inner samples and p2.
		if (tol <= 0) {
			for (int i = 1; i < PICK_STEPS; i++)
				pts.add(get(i / (double) PICK_STEPS));
		} else {
			subdivide(pts, 0, p1, 1, p2, tol, 0);
		}
		pts.add(p2);
		return pts.toArray(new Point3d[pts.size()]);
	}

	private void subdivide(List<Point3d> pts, double u0, Point3d a, double u1, Point3d b, double tol, int depth) {
		double um = (u0 + u1) / 2;
		Point3d m = get(um);
		// Depths 0 and 1 always split, giving at least 5 points in all. From depth 2 a split
		// happens only while the midpoint is farther than tol from the chord ab, and never past
		// depth 11. Points stay in u order because the left half is added before the midpoint.
		if (depth < 2 || depth < 12 && m.distance(Inter3D.nearestPointOnLineSeg(a, b, m)) > tol) {
			subdivide(pts, u0, a, um, m, tol, depth + 1);
			pts.add(m);
			subdivide(pts, um, m, u1, b, tol, depth + 1);
		}
	}

	@Override
	public Mesh getSegments(double tol) {
		Point3d[] verts = sample(tol);
		// The sampled points are meshed by PolyLine with the same tol.
		return new PolyLine(verts).getSegments(tol);
	}

	@Override
	public Point3d project(Point3d p, double maxDist) {
		// Projection lands on the chords of the 32-step polyline, not exactly on the curve.
		return new PolyLine(sample(0)).project(p, maxDist);
	}

	@Override
	public CatmullRomSpline reverse() {
		// Reversing all four points traces p2 to p1 with the same neighbour on each side.
		return new CatmullRomSpline(type, p3, p2, p1, p0);
	}

	@Override
	public CatmullRomSpline transform(TransformInfo xi) {
		if (xi.isIdentity())
			return this;
		Point3d[] v = GeomUtil.xformVerts(new Point3d[] { p0, p1, p2, p3 }, xi.getMatrix());
		return new CatmullRomSpline(type, v[0], v[1], v[2], v[3]);
	}

	@Override
	public CatmullRomSpline optimize(IPointOptimizer opt) {
		Point3d n0 = opt.getExisting(p0), n1 = opt.getExisting(p1), n2 = opt.getExisting(p2), n3 = opt.getExisting(p3);
		// A new segment is built only when the optimizer swapped at least one point, compared by
		// identity.
		if (n0 == p0 && n1 == p1 && n2 == p2 && n3 == p3)
			return this;
		return new CatmullRomSpline(type, n0, n1, n2, n3);
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		// The box covers the 33 sample points rather than the exact curve.
		box.add(sample(0));
		return box;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter f, Object src,
			Point3d rayPnt, Point3d rayPnt2, Vector3d rayDir, ITest<AABox> test) {
		if (f.acceptGeomType(src, GeomType.EDGE_VERTEX)) {
			collector.addNonFace(src, p1, GeomType.EDGE_VERTEX);
			collector.addNonFace(src, p2, GeomType.EDGE_VERTEX);
		}
		if (f.acceptGeomType(src, GeomType.EDGE)) {
			Point3d[] v = sample(0);
			for (int i = 0; i < v.length - 1; ++i) {
				double[] nr = Inter3D.getNearestTLinesegLineSeg(rayPnt, rayPnt2, v[i], v[i + 1], 1e-06);
				// On an inner piece a hit at nr[1]==1.0 is the next piece's start point and is
				// skipped; only the last piece keeps its end.
				if (nr != null && (nr[1] != 1.0 || i >= v.length - 2)) {
					collector.addNonFace(src, Util3D.linesegPoint(v[i], v[i + 1], nr[1]), GeomType.EDGE);
				}
			}
		}
	}

	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector collector)
			throws CancelledException {
		if (filter.acceptGeomType(source, GeomType.EDGE)) {
			Point3d[] v = sample(0);
			for (int i = 0; i < v.length - 1; ++i) {
				// Stops at the first sampled piece that meets the hull, so the source is reported
				// at most once.
				if (hull.intersectsLineSeg(v[i], v[i + 1], 1e-06)) {
					collector.addNonFace(source);
					return;
				}
			}
		}
	}
}
