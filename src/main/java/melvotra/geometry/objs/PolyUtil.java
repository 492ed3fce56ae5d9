/*
 * Static helpers that build, compare, read, reverse and pick polygons made of one or more point
 * loops, and that supply editing handles for them. newPoly picks a concrete shape for the input:
 * Triangle for three points, Quad for four convex points, NGon otherwise, and GeneralPoly when
 * there are several loops. reverse and VertHandle.modify rebuild their results through newPoly.
 * When copy is false, getAllVerts, getLoops, getLoopOffsets and getLoop may return the internal
 * arrays of NGon or GeneralPoly, so callers must not write into those arrays.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class PolyUtil {

	public static IPolygon newPoly(Point3d... points) {
		return newPoly(false, points);		
	}
	
	/**
	 * Only the four-point case tests convexity, with tolerance 1e-09, so a concave quadrilateral
	 * becomes an NGon. Without copy, the NGon holds the caller's own array.
	 */
	public static IPolygon newPoly(boolean copy, Point3d... points) {
		if (points.length == 3) {
			return new Triangle(points[0], points[1], points[2]);
		} else if (points.length == 4 && Util3D.isConvex(1e-09, points)) {
			return new Quad(points[0], points[1], points[2], points[3]);
		} else {
			return new NGon(copy ? Arrays.copyOf(points, points.length) : points);
		}
	}
	
	/**
	 * Works like the overload above, except that the caller states convexity instead of having it
	 * tested, so passing true for a concave four-point input still yields a Quad.
	 */
	public static IPolygon newPoly(boolean copy, boolean convex, Point3d... points) {
		if (points.length == 3) {
			return new Triangle(points[0], points[1], points[2]);
		} else if (points.length == 4 && convex) {
			return new Quad(points[0], points[1], points[2], points[3]);
		} else {
			return new NGon(copy ? Arrays.copyOf(points, points.length) : points);
		}
	}
	
	public static IPolygon newPoly(Point3d[] points, int[] loopOffsets) {
		// Zero or one offset means a single loop, so the points go through the one-loop factory.
		if (loopOffsets.length <= 1) return newPoly(points);
		return new GeneralPoly(points, loopOffsets);
	}

	public static IPolygon newPoly(Point3d[][] loops) {
		// Empty input yields an empty NGon rather than null.
		if (loops.length == 0) return new NGon();
		else if (loops.length == 1) return newPoly(loops[0]);
		return new GeneralPoly(loops);
	}

	/**
	 * Loops are compared in index order. A loop matches if B holds the same points in the same
	 * cyclic order from any start. For A = (a,b,c) and B = (b,c,a), a is found at B index 2, and
	 * then b and c match at indices 0 and 1. Point equality is exact, and the reversed order does
	 * not match.
	 */
	public static boolean polysEqual(IPolygon polyA, IPolygon polyB) {
		int loops = polyA.getNumLoops();
		if (loops != polyB.getNumLoops()) return false;
		
		for (int i=0; i < loops; ++i) {
			// 1. check number of points in this loop is the same
			int points = polyA.getNumPoints(i);
			if (points != polyB.getNumPoints(i)) return false;
			if (points == 0) continue;
			
			// 2. find point in B with same 3d location as the start (0th) point in A
			int bI = -1;
			Point3d aP0 = polyA.getPoint(i, 0);
			for (int bILoop=0; bILoop < points; ++bILoop) {
				if (aP0.equals(polyB.getPoint(i, bILoop))) {
					bI = bILoop;
					break;
				}
			}
			if (bI == -1) return false;
			
			// 3. for the rest of the points in A are they the same as the corresponding points in B,
			// where B starts at bI
			bI = (bI + 1) % points;
    		for (int j=1; j < points; ++j) {
    			if (!polyA.getPoint(i, j).equals(polyB.getPoint(i, bI))) return false;
    			bI = (bI + 1) % points;
    		}
		}
		
		return true;
	}
	
	/**
	 * Appends one closed PolyLine per loop to curves. The first point is repeated at the end, so a
	 * loop of n points yields n+1 points.
	 */
	public static void getBoundary(List<ICurve> curves, IPolygon poly) {
		for (int i=0; i < poly.getNumLoops(); ++i) {
			Point3d[] points = new Point3d[poly.getNumPoints(i) + 1];
			for (int j=0; j < points.length - 1; ++j) {
				points[j] = poly.getPoint(i, j);
			}
			points[points.length - 1] = points[0]; // close loop
			curves.add(new PolyLine(points));
		}
	}
	
	/**
	 * With copy false, an NGon or GeneralPoly returns its own backing array; a GeneralPoly's array
	 * holds all loops concatenated. Any other case fills a new array loop after loop.
	 */
	public static Point3d[] getAllVerts(IPolygon poly, boolean copy) {
		if (!copy && poly instanceof NGon) {
			return ((NGon)poly).points;
		} else if (!copy && poly instanceof GeneralPoly) {
			return ((GeneralPoly)poly).points;
		} else {
			int numPoints = getNumVerts(poly);
			Point3d[] points = new Point3d[numPoints];
			int j = 0;
			for (int i=0; i < poly.getNumLoops(); ++i) {
				int loopPoints = poly.getNumPoints(i);
				for (int k=0; k < loopPoints; ++k) {
					points[j++] = poly.getPoint(i, k);
				}
			}
			return points;
		}
	}
	
	public static int getNumVerts(IPolygon poly) {
		int n = 0;
		for (int i=0, loops = poly.getNumLoops(); i < loops; ++i) {
			n += poly.getNumPoints(i);
		}
		return n;
	}
	
	public static Point3d[][] getLoops(IPolygon poly, boolean copy) {
		if (!copy && poly instanceof NGon) {
			return new Point3d[][] { ((NGon)poly).points };
		} else {
			Point3d[][] loops = new Point3d[poly.getNumLoops()][];
			for (int i=0; i < loops.length; ++i) {
				loops[i] = getLoop(poly, i, copy);
			}
			return loops;
		}
	}
	
	/**
	 * Each offset is the start index of its loop in the concatenated vertex array, so loops of 4
	 * and 3 points give {0, 4}. With copy false, a GeneralPoly returns its own array.
	 */
	public static int[] getLoopOffsets(IPolygon poly, boolean copy) {
		if (!copy && poly instanceof GeneralPoly) {
			return ((GeneralPoly)poly).loopOffsets;
		} else {
			int[] offsets = new int[poly.getNumLoops()];
			int offset = 0;
			for (int i=0; i < offsets.length; ++i) {
				offsets[i] = offset;
				offset += poly.getNumPoints(i);
			}
			return offsets;
		}
	}
	
	public static Point3d[] getLoop(IPolygon poly, int loop, boolean copy) {
		if (!copy && poly instanceof NGon) {
			// An NGon has exactly one loop, so only index 0 is valid.
			assert loop == 0;
			return ((NGon)poly).points;
		} else {
			int numPoints = poly.getNumPoints(loop);
			Point3d[] points = new Point3d[numPoints];
			for (int i=0; i < numPoints; ++i) {
				points[i] = poly.getPoint(loop, i);
			}
			return points;
		}
	}
	
	/**
	 * A polygon with holes, or with no loop, counts as non-convex. Three points are always convex,
	 * and larger loops are tested with a tolerance of 1e-06.
	 */
	public static boolean isConvex(IPolygon poly) {
		if (poly.getNumLoops() != 1) return false;
		if (poly instanceof Triangle || poly.getNumPoints(0) == 3) return true;
		return Util3D.isConvex(1e-06, getLoop(poly, 0, false));
	}
	
	/**
	 * Geometry types are tried in priority order: if the filter accepts faces, only the face tests
	 * run; otherwise edges are tested, and otherwise vertices. A convex face is tested as one
	 * polygon. Any other face is triangulated and each triangle is tested, so it can be reported
	 * once per hit triangle. Each hit edge or vertex calls addNonFace once.
	 */
	public static void pickBox(Object owner, int faceId, IPolygon poly, IIsectFilter filter, ConvexHull box, IBoxCollector collector) throws CancelledException {
		if (filter.acceptGeomType(owner, GeomType.FACE)) {
			if (isConvex(poly)) {
				assert poly.getNumLoops() == 1;
				int pointCount = poly.getNumPoints(0);
				Point3d[] points = new Point3d[pointCount];
				for (int i=0; i < pointCount; ++i) {
					points[i] = poly.getPoint(0, i);
				}
				Plane3d plane = Util3D.simplePolygonPlane(Arrays.asList(points), true);
				// A degenerate polygon has no plane and cannot be hit.
				if (plane==null) return;
				if (box.intersectsConvexPoly(1e-06, plane, points)) {
					// The centroid and normal are computed lazily, only if the collector asks for
					// them.
					collector.addFace(owner, faceId, () -> new Pair<Point3d, Vector3d>(Util3D.simplePolygonCentroid(points), plane.getNormal()));
				}					
			} else {
				Mesh mesh = poly.triangulate(1e-06);

				Plane3d plane = new Plane3d();
				// i is advanced by the three reads in the body, three indices per triangle.
				for (int i=0; i < mesh.indices.length;) {
					Point3d[] points = new Point3d[3];
					points[0] = mesh.vertices[mesh.indices[i++]];
					points[1] = mesh.vertices[mesh.indices[i++]];
					points[2] = mesh.vertices[mesh.indices[i++]];
					// The plane object is reused for every triangle. Triangles without a valid
					// plane, such as collinear ones, are skipped.
					plane.set(true, points);
					if (!plane.isValid()) continue;
					
					if (box.intersectsConvexPoly(1e-06, plane, points)) {
						// The normal is captured now because the shared plane is overwritten by
						// the next triangle before the lambda may run.
						Vector3d normal = plane.getNormal();
						collector.addFace(owner, faceId, () -> new Pair<Point3d, Vector3d>(Util3D.simplePolygonCentroid(points), normal));
					}					
				}
			}
		} else if (filter.acceptGeomType(owner, GeomType.FACE_EDGE)) {
			for (int i=0, loops = poly.getNumLoops(); i < loops; ++i) {
				int n = poly.getNumPoints(i);
				for (int j=0; j < n; ++j) {
					// The modulo adds the closing edge from the last point back to the first.
					if (box.intersectsLineSeg(poly.getPoint(i, j), poly.getPoint(i, (j + 1) % n), 1e-06)) {
						collector.addNonFace(owner);
					}
				}				
			}
		} else if (filter.acceptGeomType(owner, GeomType.FACE_VERTEX)) {
			for (int i=0, loops = poly.getNumLoops(); i < loops; ++i) {
				int n = poly.getNumPoints(i);
				for (int j=0; j < n; ++j) {
					if (box.contains(poly.getPoint(i, j), 1e-06)) {
						collector.addNonFace(owner);
					}
				}
			}
		}
	}	

	/**
	 * Unlike pickBox, the three tests are independent, and each accepted geometry type adds its
	 * own hits. Only the face test uses p2; the edge test uses the line from p1 along dir.
	 */
	public static void pickPoints(IPolygon poly, IIsectCollector collector,
			IIsectFilter filter, Object owner, Point3d p1, Point3d p2, Vector3d dir, ITest<AABox> boxTest) {
		if (filter.acceptGeomType(owner, GeomType.FACE)) {
			Plane3d plane = poly.getPlane(true);
			// A degenerate polygon has no plane, so there is nothing to hit.
			if (!plane.isValid()) return;

			Point3d loc = getFaceIsect(poly, plane, owner, p1, p2, dir);
			if (loc != null) {
				collector.addFace(owner, loc, 0, () -> poly, plane::getNormal);
			}
		}
		if (filter.acceptGeomType(owner, GeomType.FACE_VERTEX)) {
			getFaceVertices(poly, owner, collector);
		}
		if (filter.acceptGeomType(owner, GeomType.FACE_EDGE)) {
			getClosestToEdges(poly, owner, collector, p1, p2, dir);
		}
	}
	
	private static void getFaceVertices(IPolygon poly, Object owner, IIsectCollector collector) {
		for (int i=0, loops = poly.getNumLoops(); i < loops; ++i) {
			int numVert = poly.getNumPoints(i);
			for (int j=0; j < numVert; ++j) {
				collector.addNonFace(owner, poly.getPoint(i, j), GeomType.FACE_VERTEX);
			}
		}
	}

	/**
	 * For each loop, j runs to numVerts so that the last edge wraps back to point 0. p3 receives
	 * the nearest point on each edge.
	 */
	private static void getClosestToEdges(IPolygon poly, Object owner, IIsectCollector collector,
			Point3d p1, Point3d p2, Vector3d dir) {
		Point3d p3 = new Point3d();
		for (int i=0, loops = poly.getNumLoops(); i < loops; ++i) {
			int numVerts = poly.getNumPoints(i);
			if (numVerts == 0) continue;
			
			Point3d eLast = poly.getPoint(i, 0);
			for (int j=1; j <= numVerts; ++j) {
				Point3d e1 = poly.getPoint(i, j % numVerts);
				if (Inter3D.lineLineSegProximity(null, p3, p1, dir, eLast, e1)) {
					// The point is copied because p3 is overwritten for every edge.
					collector.addNonFace(owner, new Point3d(p3), GeomType.FACE_EDGE);
				}
				eLast = e1;
			}
		}
	}
	
	/**
	 * Intersects the segment from p1 to p2 with the plane, then keeps the point only if
	 * classifying it against the polygon sets the positive flag.
	 */
	private static Point3d getFaceIsect(IPolygon poly, Plane3d plane, Object owner, Point3d p1, Point3d p2, Vector3d dir) {
		Point3d loc = Inter3D.lineSegPlaneIntersection(p1, p2, plane, 1e-06);
		if (loc == null) return null;
		
		return (poly.classify(loc, 1e-06).positive) ? loc : null;
    }
	
	/**
	 * Reverses the point order within each loop and keeps the loop order, which flips the
	 * orientation. The result is rebuilt through newPoly, so a four-point loop is tested for
	 * convexity again.
	 */
	public static IPolygon reverse(IPolygon poly) {
		int loops = poly.getNumLoops();
		Point3d[][] newLoops = new Point3d[loops][];
		for (int i=0; i < loops; ++i) {
			int points = poly.getNumPoints(i);
			Point3d[] loop = new Point3d[points];
			for (int j=0; j < points; ++j) {
				loop[points - 1 - j] = poly.getPoint(i, j);
			}
			newLoops[i] = loop;
		}
		return newPoly(newLoops);
	}

	/**
	 * classify point against the polygon; single triangles use the convex test
	 */
	protected static IFace.PointClassify classify(IPolygon poly, Point3d point, double epsilon) {
		// An empty polygon classifies every point as outside.
		if (poly.getNumLoops() == 0 || poly.getNumPoints(0) == 0) return IFace.PointClassify.OUTSIDE;
		if (poly.getNumLoops() == 1 && poly.getNumPoints(0) == 3) {
			return convert(Inter3D.classifyConvexPolyPoint(epsilon, point, poly.getPoint(0,0), poly.getPoint(0,1), poly.getPoint(0,2)));
		} else {
			// The plane for the general test passes through the first point with the right-handed
			// normal, and all loops are passed so that holes are taken into account.
			return convert(Inter3D.classifySimplePolyPoint(epsilon, point, new Plane3d(poly.getNormal(true), poly.getPoint(0, 0)), getLoops(poly, false)));
		}
	}
	
	private static IFace.PointClassify convert(Inter3D.PointClassify classify) {
		switch (classify) {
		case INSIDE: return IFace.PointClassify.INSIDE;
		case ON_BOUNDARY: return IFace.PointClassify.ON_BOUNDARY;
		case OUTSIDE: return IFace.PointClassify.OUTSIDE;
		// Any other value maps to OUTSIDE.
		default: return IFace.PointClassify.OUTSIDE;
		}
	}


	/**
	 * Creates one VertHandle per vertex in loop order, followed by a single OffsetHandle.
	 */
	public static Collection<? extends IHandle> generateManipHandles(IPolygon poly) {
		List<IHandle> handles = new ArrayList<>();
		for (int i=0, numLoops = poly.getNumLoops(); i < numLoops; ++i) {
			for (int j=0, nv=poly.getNumPoints(i); j < nv; ++j) {
				handles.add(new VertHandle(poly, i, j));
			}
		}
		handles.add(new OffsetHandle(poly));
		return handles;
	}

	/**
	 * Moves the whole polygon along its right-handed normal. For example, offset 2 with normal
	 * (0,0,1) translates it by (0,0,2).
	 */
	private static class OffsetHandle extends APlaneHandle<IPolygon> {

		public OffsetHandle(IPolygon target) {
			super(target);
		}
		
		@Override
		public boolean equals(Object obj) {
			// The other object must also be an OffsetHandle, besides being equal under the base
			// rules.
			return super.equals(obj) && obj instanceof OffsetHandle;
		}
		
		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getManipGeom());
		}

		@Override
		protected Vector3d getPlaneNormal(IPolygon target) {
			return target.getNormal(true);
		}

		@Override
		protected IPolygon modify(IPolygon target, double offset) {
			Vector3d normal = target.getNormal(true);
			ITransform tfn = TransformUtil.translate(normal.x * offset, normal.y * offset, normal.z * offset);
			return target.transform(new TransformInfo(tfn));
		}
	}
	
	/**
	 * Drags one vertex, identified by loop and vertex index. begin must run before modify, because
	 * modify edits the loop arrays copied in begin; end clears them and returns the last polygon
	 * built.
	 */
	private static class VertHandle implements IHandle {

		private IPolygon geom;
		private final int loop;
		private final int vert;
		private Point3d[][] loops;
		
		public VertHandle(IPolygon geom, int loop, int vert) {
			this.geom = geom;
			this.loop = loop;
			this.vert = vert;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof VertHandle)) return false;
			VertHandle other = (VertHandle)obj;
			// Equality uses only the loop and vertex indexes, not the polygon.
			return other.loop == loop && other.vert == vert; 
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}

		protected Point3d getLocation() {
			return geom.getPoint(loop, vert);
		}

		@Override
		public ISnapConstraint getConstraint(Point3d lockedPos) {
			// Dragging is constrained to the polygon's current plane.
			Plane3d plane = geom.getPlane(true);
			return new PlanarConstraint(plane);
		}

		@Override
		public void begin(Point3d startPos, ISnapConstraint constraint) {
			loops = PolyUtil.getLoops(geom, true);
		}

		@Override
		public IPolygon modify(Point3d newPosition) throws Exception {
			// The loop is cloned on every call because the polygon built last time may hold this
			// very array, since newPoly does not copy it. Writing into the array would change that
			// earlier result.
			loops[loop] = loops[loop].clone();
			loops[loop][vert] = newPosition;
			// Rebuilding can change the type; for example, a Quad dragged into a concave shape
			// becomes an NGon.
			geom = newPoly(loops);
			return geom;
		}

		@Override
		public Object end() {
			loops = null;
			return geom;
		}
	}
}
