/*
 * An unbounded plane treated as a face: it has no boundary and no triangles, and every point
 * classifies as inside. Ray picks report where the pick segment crosses the plane. Its bounding
 * box is infinite except for planes whose normal lies along one axis, which get a box that is flat
 * in that axis. Transforms and flips create new surfaces from a transformed or negated plane.
 */
package melvotra.geometry.objs;

import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;
import melvotra.util.theUtil;

public class PlanarSurface extends AFace
{
	private static final long serialVersionUID = 1L;

	public final Plane3d plane;

	public PlanarSurface(Plane3d pln)
	{
		this.plane = pln;
	}

	@Override
	public PlanarSurface flipOrient()
	{
		// Flipping builds a new surface on the negated plane.
		return new PlanarSurface(plane.negate());
	}

	/**
	 * Shared all-infinite box, added for planes that are not axis-aligned.
	 */
	private static final AABox s_infBox = new AABox(
		Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
		Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
		);

	@Override
	public AABox getBoundingBox(AABox a)
	{
		// axis-aligned planes get a box that is flat along their normal; any other plane is unbounded
		boolean xzero = theUtil.eq0(plane.x, 1e-9);
		boolean yzero = theUtil.eq0(plane.y, 1e-9);
		if(xzero && yzero)
		{
			// With x and y near zero the box is flat in z at -plane.z*plane.w; for example z = 1
			// and w = -5 fix z at 5.
			a.add(new AABox(
				Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY, -plane.z * plane.w,
				Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY, -plane.z * plane.w
				));
			return a;
		}
		// zzero is computed only after the z-normal case has been ruled out.
		boolean zzero = theUtil.eq0(plane.z, 1e-9);
		if(xzero && zzero)
		{
			a.add(new AABox(
				Double.NEGATIVE_INFINITY, -plane.y * plane.w, Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY, -plane.y * plane.w, Double.POSITIVE_INFINITY
				));
			return a;
		}
		if(yzero && zzero)
		{
			a.add(new AABox(
				-plane.x * plane.w, Double.NEGATIVE_INFINITY, Double.NEGATIVE_INFINITY,
				-plane.x * plane.w, Double.POSITIVE_INFINITY, Double.POSITIVE_INFINITY
				));
			return a;
		}
		a.add(s_infBox);
		return a;
	}

	@Override
	public void getBoundary(List<ICurve> boundary_out)
	{
		// an unbounded plane contributes no boundary curves
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IFace optimize(IPointOptimizer opt)
	{
		// A plane holds no points to merge, so the same instance is returned.
		return this;
	}

	@Override
	public IFace transform(TransformInfo xform)
	{
		if(xform.isIdentity())
			return this;
		return new PlanarSurface(plane.transformBy(xform.getMatrix()));
	}

	@Override
	public Mesh triangulate(double distTol)
	{
		// An unbounded plane produces an empty triangle mesh.
		return new Mesh(new Point3d[] {}, new int[] {}, Mesh.PT_TRIANGLES);
	}

	@Override
	public PointClassify classify(Point3d p, double eps)
	{
		// Every point counts as inside, whatever p and eps are.
		return IFace.PointClassify.INSIDE;
	}

	@Override
	public void pickBox(Object src, IIsectFilter filter, ConvexHull chull, IBoxCollector collector) throws CancelledException {
		if(filter.acceptGeomType(src, GeomType.FACE))
		{
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object src, Point3d isectRayStart, Point3d isectRayEnd, Vector3d isectRayNormal, ITest<AABox> viewVol)
	{
		if(filter.acceptGeomType(src, GeomType.FACE))
		{
			// Intersects the pick segment with the plane within 1e-6; when this returns null,
			// nothing is added.
			Point3d isectPt = Inter3D.lineSegPlaneIntersection(isectRayStart, isectRayEnd, plane, 1e-6);
			if(isectPt != null)
				collector.addFace(src, isectPt, 0, () -> this, plane::getNormal);
		}
	}

	@Override
	public Point3d project(Point3d p)
	{
		return plane.projectOntoPlane(p);
	}
}
