/*
 * A polygon with one loop of points, providing plane and normal fitting, bounding, transformation
 * and triangulation. Triangulation projects the points into the local 2D frame of a fitted plane.
 * It then feeds the closed boundary edges to a mesh builder and triangulates by even-odd filling.
 * Finally it lifts the result back to 3D, reusing the original point objects wherever a 2D
 * coordinate matches exactly. optimize and transform return this when nothing changes, and a new
 * NGon otherwise.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.delaunay.MeshBuilder;
import melvotra.delaunay.TriangulatorInfo;
import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util;
import melvotra.geometry.Util3D;

/** An n-sided polygon with a single loop of points. */
public class NGon extends AFace implements IPolygon
{
	static final long serialVersionUID = 1L;

	/**
	 * Holds the array as given; the varargs constructor keeps the caller's array, so later writes
	 * to it change this polygon.
	 */
	public final Point3d[] points;

	public NGon(Collection<Point3d> pts)
	{
		// Copies the collection into a new array in its iteration order.
		this(pts.toArray(new Point3d[pts.size()]));
	}

	public NGon(Point3d... pts)
	{
		// At least three points are required, but this is only checked when assertions are
		// enabled.
		assert pts.length >= 3;

		this.points = pts;
	}

	@Override
	public NGon flipOrient()
	{
		return new NGon(GeomUtil.reverse(points, Point3d.class));
	}

	@Override
	public NGon optimize(IPointOptimizer optimizer)
	{
		// A NullOptimizer short-circuits the per-point lookups.
		if(optimizer instanceof NullOptimizer)
			return this;

		boolean noChange = true;
		Point3d[] newPts = new Point3d[points.length];
		for(int i=0; i<points.length; i++)
		{
			newPts[i] = optimizer.getExisting(points[i]);
			// noChange stays true only if every lookup returned the identical reference.
			noChange &= newPts[i] == points[i];
		}
		return noChange ? this : new NGon(newPts);
	}

	@Override
	public AABox getBoundingBox(AABox aabb)
	{
		aabb.add(points);
		return aabb;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public NGon transform(TransformInfo xform)
	{
		if(xform.isIdentity())
			return this;
		Matrix4d m = xform.getMatrix();
		Point3d[] newPts = new Point3d[points.length];
		for(int i=0; i<points.length; i++)
			newPts[i] = Util3D.xform(m, points[i]);
		return new NGon(newPts);
	}

	@Override
	public IPolygon toPoly(double tolerance)
	{
		return this;
	}

	/** Finds a plane that fits this polygon best. */
	@Override
	public Plane3d getPlane(boolean isRightHanded)
	{
		// If no plane can be fitted, the fallback passes through points[0] with a zero normal; the
		// xy plane is used only for an empty array.
		Plane3d pln = Util3D.simplePolygonPlane(Arrays.asList(points), isRightHanded, 0.0);
		if(pln != null)
			return pln;
		else if(points.length == 0)
			return new Plane3d(0,0,1, 0); // xy plane
		else
			return new Plane3d(GeomConstants.VEC3D_ZERO, points[0]);
	}

	@Override
	public int getNumLoops()
	{
		return 1;
	}

	@Override
	public int getNumPoints(int loop)
	{
		return points.length;
	}

	@Override
	public Point3d getPoint(int loop, int index)
	{
		// loop is ignored since there is only one loop.
		return points[index];
	}

	@Override
	public Vector3d getNormal(boolean isRightHanded)
	{
		Vector3d ret = Util3D.simplePolygonNormal(Arrays.asList(points), isRightHanded, 0.0);
		// A degenerate polygon yields the zero vector rather than null.
		return ret != null ? ret : GeomConstants.VEC3D_ZERO;
	}

	@Override
	public Mesh triangulate(double distTol)
	{
		/** Try to triangulate. */
		Map<Point2d,Point3d> map = new HashMap<>(); // Create unique 2D pts.
		Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), true, 0.0);
		// With no fitted plane, an empty triangle mesh is returned.
		if(plane == null)
			return new Mesh(new Point3d[] {}, new int[] {}, Mesh.PT_TRIANGLES, 0);
		Matrix4d worldToLocal = Util.getWorldToLocalXform(plane);
		Matrix4d localToWorld = Util.getLocalToWorldXform(plane);
		Point2d[] poly_2d = new Point2d[points.length];
		MeshBuilder builder = new MeshBuilder(1e-6);
		for(int i=0; i<points.length; i++)
		{
			Point2d pt2d = Util3D.xform2d(worldToLocal, points[i]);
			map.put(pt2d, points[i]);
			poly_2d[i] = pt2d;
		}
		for(int i=0; i<points.length; i++)
			builder.addEdge(poly_2d[i], poly_2d[(i+1)%points.length]);
		melvotra.delaunay.Mesh mesh = builder.build();
		int indexOffset = 0;
		// A failed triangulation also yields an empty mesh.
		if(!mesh.triangulateEvenOdd(indexOffset, 0.0))
			return new Mesh(new Point3d[] {}, new int[] {}, Mesh.PT_TRIANGLES, 0);
		else
		{
			/** Replace 2D pts with appropriate 3D pts. */
			Map<Point3d,Integer> verts = new LinkedHashMap<>();
			TriangulatorInfo tri_info = mesh.getOutput();
			int[] map_idx_to_idx = new int[tri_info.points.length];
			for(int i=0; i<tri_info.points.length; i++)
			{
				Point2d pt2d = tri_info.points[i];
				Point3d pt3d = map.get(pt2d);
				// Points the triangulator created, not found among the inputs, are lifted back to
				// world space from z = 0 in the local frame.
				if(pt3d == null)
					pt3d = Util3D.xform(localToWorld, new Point3d(pt2d.x, pt2d.y, 0));
				// The LinkedHashMap removes duplicate 3D points and keeps first-seen order, so
				// each index matches the keySet array built below.
				Integer idx = verts.get(pt3d);
				if(idx == null)
				{
					idx = verts.size();
					verts.put(pt3d, idx);
				}
				map_idx_to_idx[i] = idx;
			}
			for(int i=0; i<tri_info.triangles.length; i++)
				tri_info.triangles[i] = map_idx_to_idx[tri_info.triangles[i]];
			return new Mesh(
				verts.keySet().toArray(new Point3d[verts.size()]),
				tri_info.triangles,
				Mesh.PT_TRIANGLES);
		}
	}
}
