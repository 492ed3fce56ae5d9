/*
 * A straight segment between two end points that works as a curve for bounding boxes,
 * tessellation, transformation and picking. Operations that change the geometry (trim, transform,
 * reverse, negate, optimize) build a new LineSeg rather than altering p1 or p2. Where nothing
 * changes they return this, so callers can test identity to detect a no-op. The parameter t places
 * p1 at 0 and p2 at 1, as evaluate shows.
 */
package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

public class LineSeg extends ACurve implements ILinearCurve, IManipulatable, IParametricCurve
{
	static final long serialVersionUID = 1L;

	/**
	 * The end points are stored as passed, not copied; final fixes only the references, so
	 * mutating a shared Point3d moves this segment too.
	 */
	public final Point3d p1;
	public final Point3d p2;

	public LineSeg(Point3d p1, Point3d p2)
	{
		this.p1 = p1;
		this.p2 = p2;
	}

	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof LineSeg)) return false;
		// Uses the strict comparison, so a segment and its reverse are not equal here.
		return equals((LineSeg)o, true);
	}

	/** @param strict - if false then orientation is disregarded. */
	public boolean equals(LineSeg that, boolean strict)
	{
		if(that == this) return true;
		// The non-strict form accepts either pairing, so (A,B) equals (B,A).
		if(!strict) return (this.p1.equals(that.p1) && this.p2.equals(that.p2)) || (this.p1.equals(that.p2) && this.p2.equals(that.p1));
		else return this.p1.equals(that.p1) && this.p2.equals(that.p2);
	}

	@Override
	public int getNumVerts()
	{
		return 2;
	}

	@Override
	public Point3d getVert(int vert)
	{
		// Any index other than 0 yields p2, so both 1 and 5 return p2.
		return vert == 0 ? p1 : p2;
	}

	/** Return t of closest point.
	 *	< 0 or > 1 means beyond the ends. */
	public double getT(Point3d a)
	{
		return Util3D.tOnLineSeg(p1, p2, a);
	}

	/** Return the point at 't'. */
	@Override
	public Point3d get(double t)
	{
		return Util3D.linesegPoint(p1, p2, t);
	}

	@Override
	public LineSeg optimize(IPointOptimizer opt)
	{
		Point3d newP1 = opt.getExisting(p1);
		Point3d newP2 = opt.getExisting(p2);
		// Compares references, so the same instance is kept when the optimizer hands back both
		// original points.
		return (newP1 != p1 || newP2 != p2) ? new LineSeg(newP1, newP2) : this;
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(p1);
		aabb.add(p2);
		return aabb;
	}

	/** Get the vector between the end points: p1 to p2 for POSITIVE orientation,
	 *	p2 to p1 otherwise. Normalized if requested. */
	@Override
	public Vector3d getTangent(double t, Orient orient, boolean normalize)
	{
		Vector3d tan;
		switch(orient)
		{
		case POSITIVE: tan = Util3D.vector(p1, p2); break;
		// Any orientation other than POSITIVE points from p2 to p1.
		default: tan = Util3D.vector(p2, p1); break;
		}
		if(normalize)
			Util3D.safeNormalize(tan, 1e-9);
		return tan;
	}

	/**
	 * Other t values go through the same helper as get; only the end cases are fresh copies that
	 * callers may mutate without touching p1 or p2.
	 */
	public Point3d evaluate(double t)
	{
		// exact copies of the end points at t of 0 and 1
		if(t == 0)
			return new Point3d(p1);
		else if(t == 1)
			return new Point3d(p2);
		else
			return Util3D.linesegPoint(p1, p2, t);
	}

	public LineSeg negate()
	{
		return new LineSeg(p2, p1);
	}

	public LineSeg trim(double tStart, double tFinish)
	{
		// The full range keeps this instance; otherwise the ends come from evaluate, so trim(0,
		// 0.5) starts with a copy of p1.
		if(tStart == 0 && tFinish == 1)
			return this;
		else
			return new LineSeg(
				evaluate(tStart),
				evaluate(tFinish));
	}

	public double length() {
		return p1.distance(p2);
	}
	/**
	 * The squared length avoids a square root when only comparisons are needed.
	 */
	public double lengthSq() {
		return p1.distanceSquared(p2);
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public LineSeg transform(TransformInfo xform)
	{
		// The identity transform keeps this instance.
		if(xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		return new LineSeg(
			Util3D.xform(m, p1),
			Util3D.xform(m, p2));
	}

	@Override
	public Mesh getSegments(double chordalTol)
	{
		// chordalTol is not used: a straight segment is one index pair, 0 to 1, over the shared
		// end points.
		Point3d[] verts = new Point3d[] {p1, p2};
		return new Mesh(verts, new int[] {0,1}, Mesh.PT_LINESEGS);
	}

	@Override
	public void pickBox(Object src, IIsectFilter filter, ConvexHull chull, IBoxCollector collector) throws CancelledException {
		if(filter.acceptGeomType(src, GeomType.EDGE))
		{
			// A box pick adds src once, as a non-face hit, when the hull meets the segment within
			// 1e-6.
			if(chull.intersectsLineSeg(p1, p2, 1e-6))
				collector.addNonFace(src);
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object src, Point3d isectRayStart, Point3d isectRayEnd, Vector3d isectRayNormal, ITest<AABox> viewVol)
	{
		// The vertex and edge filters are checked independently, so one call can report both end
		// points and the nearest edge point.
		if(filter.acceptGeomType(src, GeomType.EDGE_VERTEX))
		{
			collector.addNonFace(src, p1, GeomType.EDGE_VERTEX);
			collector.addNonFace(src, p2, GeomType.EDGE_VERTEX);
		}
		if(filter.acceptGeomType(src, GeomType.EDGE))
		{
			// Index 1 of the pair is used as the parameter on this segment, the second segment
			// passed, to rebuild the hit point.
			double[] tPair = Inter3D.getNearestTLinesegLineSeg(isectRayStart, isectRayEnd, p1, p2, 1e-6);
			if(tPair != null)
				collector.addNonFace(src, Util3D.linesegPoint(p1, p2, tPair[1]), GeomType.EDGE);
		}
	}

	@Override
	public Point3d project(Point3d p, double tolerance)
	{
		// tolerance is not used here.
		return Inter3D.nearestPointOnLineSeg(p1, p2, p);
	}

	@Override
	public ILinearCurve newCurve(Point3d... verts)
	{
		// The assertion runs only when assertions are enabled; otherwise extra points are ignored,
		// and fewer than two throw ArrayIndexOutOfBoundsException.
		assert verts.length == 2;
		return new LineSeg(verts[0], verts[1]);
	}

	@Override
	public LineSeg reverse() {
		return new LineSeg(p2, p1);
	}
}
