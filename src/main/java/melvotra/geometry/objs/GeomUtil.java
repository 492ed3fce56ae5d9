/*
 * Static helpers that work on IGeom trees and vecmath matrices. They break geoms down into
 * primitives of chosen kinds, flatten and group geoms, and turn curves into line segments and
 * faces into triangles through their meshes. They also classify 4x4 transforms as axis-aligned or
 * Z-only rotations, build Catmull-Rom paths and compute transformed bounds. Primitive kinds are
 * chosen either by a bit mask (1 = faces, 2 = curves, 4 = points), which getPrimClasses maps to
 * classes, or by classes directly. Both forms then share one recursive walk over explode()
 * results. The polygon methods only forward to PolyUtil.
 */
package melvotra.geometry.objs;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.ISearchVol;
import melvotra.geometry.Util3D;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class GeomUtil {

	/**
	 * Lookup tables for stepping cyclically around triangle or quad corners without a modulo, e.g.
	 * PLUS1MOD3[2] is 0.
	 */
	public static final int[] PLUS1MOD3 = { 1, 2, 0 }; // (i+1)%3
	public static final int[] PLUS2MOD3 = { 2, 0, 1 }; // (i+2)%3
	public static final int[] PLUS1MOD4 = { 1, 2, 3, 0 }; // (i+1)%4
	public static final int[] PLUS2MOD4 = { 2, 3, 0, 1 }; // (i+2)%4
	public static final int[] PLUS3MOD4 = { 3, 0, 1, 2 }; // (i+3)%4

	/**
	 * Subtracting k modulo n equals adding n-k, so the MINUS tables are the same arrays as the
	 * matching PLUS tables.
	 */
	public static final int[] MINUS1MOD3 = PLUS2MOD3; // (i-1+3)%3 = (i+2)%3
	public static final int[] MINUS1MOD4 = PLUS3MOD4; // (i-1+4)%4 = (i+3)%4
	public static final int[] MINUS2MOD4 = PLUS2MOD4; // (i-2+4)%4 = (i+2)%4

	/**
	 * Ordered -X, +X, -Y, +Y, -Z, +Z, so index 2*axis is the negative direction and 2*axis+1 the
	 * positive one.
	 */
	public static final Vector3d[] AXIS_VECS = {
		new Vector3d(-1, 0, 0),
		new Vector3d(+1, 0, 0),
		new Vector3d(0, -1, 0),
		new Vector3d(0, +1, 0),
		new Vector3d(0, 0, -1),
		new Vector3d(0, 0, +1)
	};


	/**
	 *
	 * @return List containing primitives of the specified types from child (or
	 *         empty if none found)
	 */
	public static List<IPrimitive> explodeToTypes(IGeom geom, int primTypes) {
		return explodeToTypes(Arrays.asList(geom), primTypes);
	}


	/**
	 * Returns the primitives of the specified types found in the given geoms.
	 */
	public static List<IPrimitive> explodeToTypes(Collection<? extends IGeom> geoms, int primTypes) {
		// The primitives are counted first so the list is sized exactly; the assert checks that
		// the recursive walk finds as many primitives as getNumPrims reported. Mask bits above 7
		// are ignored.
		Class<? extends IPrimitive>[] types = getPrimClasses(primTypes);
		int numPrims = 0;
		for(IGeom geom : geoms)
			numPrims += geom.getNumPrims(primTypes);
		List<IPrimitive> list = new ArrayList<>(numPrims);
		explodeToTypes(geoms, types, list);
		assert list.size() == numPrims;
		return list;
	}


	@SuppressWarnings("unchecked")
	public static <T extends IPrimitive> List<T> explode(IGeom geom, Class<? extends T>... types) {
		return explode(Arrays.asList(geom), types);
	}


	@SuppressWarnings("unchecked")
	public static <T extends IPrimitive> List<T> explode(Collection<? extends IGeom> geoms, Class<? extends T>... types) {
		// With no types given nothing matches, so every explodable geom is walked and the result
		// is empty.
		List<T> list = new ArrayList<>();
		explodeToTypes(geoms, types, list);
		return list;
	}


	/**
	 * Geoms of one of the given types are added to outList; other geoms are
	 * exploded and searched recursively if they can be exploded.
	 */
	private static <T extends IPrimitive> void explodeToTypes(Collection<? extends IGeom> geoms,
			Class<? extends T>[] types, List<T> outList) {
		// A geom that matches a type is added as is and not exploded further, so a match stops the
		// descent. Geoms that neither match nor can explode are dropped. The unchecked cast is
		// covered by the isType test.
		for(IGeom geom : geoms) {
			if (isType(geom, types))
				outList.add((T) geom);
			else if (geom.canExplode())
				explodeToTypes(geom.explode(new ArrayList<IGeom>()), types, outList);
		}
	}


	/**
	 * Returns whether the given geom is empty [no primitives]
	 */
	public static boolean isEmpty(IGeom geom) {
		// 7 sets all three primitive bits. The identity check against the EmptyGeom singleton
		// skips the count.
		return geom == EmptyGeom.INSTANCE || geom.getNumPrims(7) == 0;
	}


	@SuppressWarnings("unchecked")
	private static Class<? extends IPrimitive>[] getPrimClasses(int primTypes) {
		// Only the low three bits are kept. The array length is their bit count, so no slot stays
		// null, and the order is always faces, curves, points; mask 6 gives {ICurve, Point}.
		primTypes &= 7;
		int count = Integer.bitCount(primTypes);
		Class<? extends IPrimitive>[] v = new Class[count];

		int i = 0;
		if ((primTypes & 1) != 0) v[i++] = IFace.class;
		if ((primTypes & 2) != 0) v[i++] = ICurve.class;
		if ((primTypes & 4) != 0) v[i++] = Point.class;
		return v;
	}


	public static <T> void reverse(T[] src, int srcStart, T[] dst, int dstStart, int len) {
		// src is read backwards from its last element; e.g. srcStart 2 and len 3 copy src[4],
		// src[3], src[2] into dst[dstStart], dst[dstStart+1], dst[dstStart+2].
		int srcRunningIx = srcStart + len - 1;

		for(int i = 0; i < len; i++) {
			int dstIx = dstStart + i;
			dst[dstIx] = src[srcRunningIx - i];
		}
	}


	public static <T> T[] reverse(T[] src, Class<T> type) {
		// Array.newInstance is needed because a generic array cannot be created with new; type
		// must be the array's element type.
		T[] dst = (T[]) Array.newInstance(type, src.length);
		reverse(src, 0, dst, 0, src.length);
		return dst;
	}


	/**
	 * Returns false for an empty class list and for a null o, since isInstance(null) is false.
	 */
	public static boolean isType(Object o, Class...classes) {
		for(int i = 0; i < classes.length; i++) {
			if (classes[i].isInstance(o))
				return true;
		}
		return false;
	}


	/**
	 * @see PolyUtil#newPoly(Point3d[])
	 */
	public static IPolygon newPoly(Point3d[] verts) {
		return PolyUtil.newPoly(verts);
	}


	/**
	 * @see PolyUtil#newPoly(Point3d[], int[])
	 */
	public static IPolygon newPoly(Point3d[] verts, int[] offsets) {
		return PolyUtil.newPoly(verts, offsets);
	}


	/**
	 * @see PolyUtil#newPoly(Point3d[][])
	 */
	public static IPolygon newPoly(Point3d[][] loops) {
		return PolyUtil.newPoly(loops);
	}


	/**
	 * @see PolyUtil#polysEqual(IPolygon, IPolygon)
	 */
	public static boolean polysEqual(IPolygon a, IPolygon b) {
		return PolyUtil.polysEqual(a, b);
	}


	public static boolean test(int flags, int f) {
		// All bits of f must be set in flags; an f of 0 is always true.
		return (flags & f) == f; // if all bits in flag are set, this will be true
	}


	/**
	 * @return True if the given transform consists only of translation,
	 *         axis-aligned 90deg rotation, and scaling
	 */
	public static boolean isAxisAlignedTransform(TransformInfo xform) {
		return isAxisAlignedTransform(xform.getMatrix());
	}


	public static boolean isAxisAlignedTransform(Matrix4d mat) {
		// If all diagonal entries are non-zero, the rotation is read as an axis-angle. Otherwise
		// each row of the upper 3x3 must hold exactly one non-zero entry, as in a 90-degree Z turn
		// with rows (0,-1,0), (1,0,0), (0,0,1). The translation column is not examined.
		if (mat.m00 != 0 && mat.m11 != 0 && mat.m22 != 0) {
			AxisAngle4d q = getRotation(mat);
			if (q == null)
				return false; // complex angle/axis
			if (q.angle == 0)
				return true; // no rotation

			Vector3d v3 = new Vector3d(q.x, q.y, q.z);
			v3.normalize();
			// rotation axis must be one of the coordinate axes
			if (v3.epsilonEquals(GeomConstants.VEC3D_XPOS, 1e-6)
					|| v3.epsilonEquals(GeomConstants.VEC3D_XNEG, 1e-6)
					|| v3.epsilonEquals(GeomConstants.VEC3D_YPOS, 1e-6)
					|| v3.epsilonEquals(GeomConstants.VEC3D_YNEG, 1e-6)
					|| v3.epsilonEquals(GeomConstants.VEC3D_ZPOS, 1e-6)
					|| v3.epsilonEquals(GeomConstants.VEC3D_ZNEG, 1e-6)) {
				// is rotation a multiple of 90 degrees [0, .5, 1, 1.5 * PI]
				double val = Math.abs(q.angle / (Math.PI * .5));
				// whole number of quarter turns => remainder = 0
				return theUtil.eq0(val - Math.floor(val), 1e-6);
			}
			return false;
		}
		return oneNonZero(mat.m00, mat.m01, mat.m02) && oneNonZero(mat.m10, mat.m11, mat.m12)
				&& oneNonZero(mat.m20, mat.m21, mat.m22);
	}


	/** True if exactly one of a, b, c is non-zero */
	private static boolean oneNonZero(double a, double b, double c) {
		// Each comparison counts as 0 or 1 and the sum must be exactly 1.
		return (a != 0 ? 1 : 0) + (b != 0 ? 1 : 0) + (c != 0 ? 1 : 0) == 1;
	}


	public static List<Pair<ICurve, Integer>> getFaceOutlines(IGeom geom) {
		List<ICurve> tmpList = new ArrayList<>();
		// The Integer in each pair is the index of the face in faceList, so every boundary curve
		// of one face shares a number. A null entry still uses up an index. tmpList is cleared and
		// reused for each face.
		List<Pair<ICurve, Integer>> resultList = new ArrayList<>(geom.getNumPrims(1));
		List<IPrimitive> faceList = explodeToTypes(geom, 1);
		for(int i = 0; i < faceList.size(); i++) {
			IFace face = (IFace) faceList.get(i);
			if (face != null) {
				tmpList.clear();
				face.getBoundary(tmpList);
				for(ICurve curve : tmpList) {
					resultList.add(new Pair<>(curve, i));
				}
			}
		}
		return resultList;
	}


	/**
	 * @see PolyUtil#getBoundary(List, IPolygon)
	 */
	public static void getBoundary(List<ICurve> resultList, IPolygon polygon) {
		PolyUtil.getBoundary(resultList, polygon);
	}


	/**
	 * @see PolyUtil#getAllVerts(IPolygon, boolean)
	 */
	public static Point3d[] getAllVerts(IPolygon polygon) {
		return PolyUtil.getAllVerts(polygon, false);
	}


	/**
	 * @see PolyUtil#getLoops(IPolygon, boolean)
	 */
	public static Point3d[][] getLoops(IPolygon polygon) {
		return PolyUtil.getLoops(polygon, false);
	}


	/**
	 * @see PolyUtil#getLoopOffsets(IPolygon, boolean)
	 */
	public static int[] getLoopOffsets(IPolygon polygon) {
		return PolyUtil.getLoopOffsets(polygon, false);
	}


	/**
	 * Gets a flat child list (GeomGroups replaced by their children)
	 */
	public static void flatten(IGeom geom, List<IGeom> outList) {
		// Nested groups are flattened at any depth; every other geom, EmptyGeom included, is added
		// unchanged.
		if(geom instanceof GeomGroup) {
			GeomGroup group = (GeomGroup) geom;
			for(IGeom child : group.children)
				flatten(child, outList);
		} else
			outList.add(geom);
	}


	/**
	 * Gets a flat child list (GeomGroups replaced by their children)
	 */
	public static List<IGeom> flatten(IGeom geom) {
		List<IGeom> outList = new ArrayList<>();
		flatten(geom, outList);
		return outList;
	}


	public static boolean isZRotation(TransformInfo xform) {
		return isZRotation(xform.getMatrix());
	}


	public static boolean isZRotation(Matrix4d mat) {
		AxisAngle4d q = getRotation(mat);
		if(q == null) {
			return false;
		} else {
			// True when there is no rotation (angle about 0) or when the axis has only a Z
			// component; a null from getRotation gives false. A half turn about X or Y from
			// getRotation returns false.
			return theUtil.eq0(q.angle, 1e-9) || theUtil.eq0(q.x, 1e-9) && theUtil.eq0(q.y, 1e-9) && !theUtil.eq0(q.z, 1e-9);
		}
	}


	/**
	 * @param matrix
	 * @return AxisAngle (q) with rotation set, or null if complex transform
	 */
	public static AxisAngle4d getRotation(Matrix4d matrix) {
		AxisAngle4d q = new AxisAngle4d();
		// After set, the code treats an axis-angle of exactly (0,1,0) with angle 0 as ambiguous:
		// the matrix may be the identity or a half turn about a coordinate axis, so the diagonal
		// signs settle it below.
		q.set(matrix);

		if (q.x == 0 && q.y == 1 && q.z == 0 && q.angle == 0) {
			// rotation is exactly identity, but could be inexactly 180 rotation
			// around X, Y, or Z
			double sX = Math.signum(matrix.m00);
			double sY = Math.signum(matrix.m11);
			double sZ = Math.signum(matrix.m22);

			// Any zero diagonal entry or off-diagonal entry above 1e-12 makes the matrix count as
			// too complex, so null is returned.
			if (sX == 0 || sY == 0 || sZ == 0 ||
					!theUtil.eq0(matrix.m01, 1e-12) || !theUtil.eq0(matrix.m10, 1e-12) ||
					!theUtil.eq0(matrix.m20, 1e-12) || !theUtil.eq0(matrix.m02, 1e-12) ||
					!theUtil.eq0(matrix.m21, 1e-12) || !theUtil.eq0(matrix.m12, 1e-12)) {
				q = null; // complex scale/rotatation/shear
			} else if (sX != sY && sY == sZ) {
				q.set(1, 0, 0, Math.PI); // X axis is flipped
			} else if (sX != sY && sX == sZ) {
				q.set(0, 1, 0, Math.PI); // Y axis is flipped
			} else if (sX == sY && sY != sZ) {
				q.set(0, 0, 1, Math.PI); // Z axis is flipped
			} else {
				// With all signs equal, the result is a zero angle about Z, which isZRotation and
				// isAxisAlignedTransform both take as no rotation.
				q.set(0, 0, 1, 0); // no rotation, all signs equal
			}
		}
		return q;
	}


	public static Point3d[] xformVerts(Point3d[] verts, Matrix4d m) {
		Point3d[] out = new Point3d[verts.length];
		for (int i = 0; i < verts.length; i++) {
			out[i] = Util3D.xform(m, verts[i]);
		}
		return out;
	}


	/**
	 * @return Axis direction nearest to vec, or -X if none is found
	 */
	public static Vector3d getClosestAxis(Vector3d vec) {
		// The axis with the largest absolute dot product wins. Because the comparison is strict,
		// ties keep the earlier axis, X before Y before Z. For a zero vector every projection is
		// 0, so best stays -1.
		int best = -1;
		double bestProj = 0;

		Vector3d[] axes = { GeomConstants.VEC3D_XPOS, GeomConstants.VEC3D_YPOS, GeomConstants.VEC3D_ZPOS };
		for (int i = 0; i < axes.length; i++) {
			double proj = vec.dot(axes[i]);
			if (Math.abs(proj) > Math.abs(bestProj)) {
				bestProj = proj;
				best = i;
			}
		}

		// no axis found (e.g. zero vector)
		if (best == -1) {
			return GeomConstants.VEC3D_XNEG;
		}

		// The sign of the winning projection picks the direction: (0.2, -0.9, 0.1) gives Y with
		// projection -0.9, so -Y is returned.
		if (bestProj < 0) {
			switch(best) {
				case 0:
					return GeomConstants.VEC3D_XNEG;
				case 1:
					return GeomConstants.VEC3D_YNEG;
				case 2:
					return GeomConstants.VEC3D_ZNEG;
			}
		}
		return axes[best];
	}


	public static List<LineSeg> getLineSegs(double tol, ICurve... curves) {
		return getLineSegs(tol, Arrays.asList(curves));
	}


	public static List<LineSeg> getLineSegs(double tol, Collection<? extends ICurve> curves) {
		List<LineSeg> lineSegs = new ArrayList<>();
		for(ICurve c : curves) {
			Mesh segs = c.getSegments(tol);
			// Segment mesh indices are read in pairs, each pair being one segment's two endpoints,
			// so an index array of length 2k yields k segments.
			for(int i = 0; i < segs.indices.length;) {
				Point3d p0 = segs.vertices[segs.indices[i++]];
				Point3d p1 = segs.vertices[segs.indices[i++]];
				lineSegs.add(new LineSeg(p0, p1));
			}
		}
		return lineSegs;
	}


	/**
	 * @see #getLineSegs(double, ICurve...)
	 * @see #explodeToTypes(IGeom, int)
	 */
	public static List<LineSeg> convertToLineSegs(double tol, IGeom geom) {
		return convertToLineSegs(tol, Arrays.asList(geom));
	}


	/**
	 * @see #getLineSegs(double, Collection)
	 * @see #explodeToTypes(Collection, int)
	 */
	public static List<LineSeg> convertToLineSegs(double tol, Collection<? extends IGeom> list) {
		// Exploding with mask 2 yields only curves; filter gives the list its ICurve type.
		List<IPrimitive> prims = explodeToTypes(list, 2);
		List<ICurve> curves = theUtil.filter(prims, ICurve.class);
		return getLineSegs(tol, curves);
	}


	public static List<Triangle> convertToTriangles(double tol, IGeom geom) {
		return convertToTriangles(tol, Arrays.asList(geom));
	}


	public static List<Triangle> convertToTriangles(double tol, Collection<? extends IGeom> list) {
		List<IPrimitive> prims = explodeToTypes(list, 1);
		List<IFace> faces = theUtil.filter(prims, IFace.class);
		return getTriangles(tol, faces);
	}


	public static List<Triangle> getTriangles(double tol, IFace... faces) {
		return getTriangles(tol, Arrays.asList(faces));
	}


	public static List<Triangle> getTriangles(double tol, Collection<? extends IFace> faces) {
		List<Triangle> triangles = new ArrayList<>();
		for(IFace c : faces) {
			Mesh faceMesh = c.triangulate(tol);
			// Triangle mesh indices are read in threes, one triangle per triple.
			for(int i = 0; i < faceMesh.indices.length;) {
				Point3d p0 = faceMesh.vertices[faceMesh.indices[i++]];
				Point3d p1 = faceMesh.vertices[faceMesh.indices[i++]];
				Point3d p2 = faceMesh.vertices[faceMesh.indices[i++]];
				triangles.add(new Triangle(p0, p1, p2));
			}
		}
		return triangles;
	}


	/**
	 * A single geom is returned itself, not wrapped, and no geoms gives the EmptyGeom singleton
	 * that isEmpty checks by identity.
	 */
	public static IGeom group(IGeom... geoms) {
		if(geoms.length == 0) {
			return EmptyGeom.INSTANCE;
		} else if(geoms.length == 1) {
			return geoms[0];
		} else {
			return new GeomGroup(Arrays.asList(geoms));
		}
	}


	public static IGeom group(Collection<? extends IGeom> geoms) {
		if(geoms.isEmpty()) {
			return EmptyGeom.INSTANCE;
		} else if(geoms.size() == 1) {
			return geoms.iterator().next();
		} else {
			return new GeomGroup(geoms);
		}
	}


	/**
	 * @see #explodeToTypes(IGeom, int)
	 */
	public static IGeom filter(IGeom geom, int primTypes) {
		// The result is EmptyGeom, the single matching primitive, or a GeomGroup of the matches.
		return group(explodeToTypes(geom, primTypes));
	}


	public static IDOF groupDOFs(Collection<? extends IDOF> dofs) {
		// remove duplicates if dofs isn't already a set
		Set<IDOF> set = dofs instanceof Set ? (Set<IDOF>) dofs : new HashSet<>(dofs);
		if(set.isEmpty()) {
			return IDOF.FREE;
		} else if(set.size() == 1) {
			return set.iterator().next();
		} else {
			return new IDOF.CompositeDOF(set);
		}
	}


	public static ICurve generatePathCatmullRom(List<Point3d> pts, boolean closed,
			CatmullRomSpline.Type splineType) {
		assert pts.size() >= 2;
		// Two points give a straight LineSeg. Otherwise each consecutive pair becomes one spline
		// segment with its neighbours as outer control points, giving n-1 segments when open and n
		// when closed.
		if(pts.size() == 2) {
			return new LineSeg(pts.get(0), pts.get(1));
		} else {
			Point3d p0, p3; // end points
			// Open ends repeat the end point as the outer control: A,B,C gives (A,A,B,C) and
			// (A,B,C,C). Closed paths wrap around: A,B,C,D gives (D,A,B,C), (A,B,C,D), (B,C,D,A),
			// then (C,D,A,B) below.
			if(closed) {
				p0 = pts.get(pts.size() - 1);
				p3 = pts.get(0);
			} else {
				p0 = pts.get(0);
				p3 = pts.get(pts.size() - 1);
			}

			Point3d p1, p2; // start and end point of the current segment
			ICurve[] segs = new ICurve[closed ? pts.size() : pts.size() - 1];
			for(int i = 0; i < pts.size() - 1; i++) {
				p1 = pts.get(i);
				p2 = pts.get(i + 1);
				Point3d p3cur = i == pts.size() - 2 ? p3 : pts.get(i + 2);
				segs[i] = new CatmullRomSpline(splineType, p0, p1, p2, p3cur);
				// p0 slides forward so that the next segment's leading control point is this
				// segment's start.
				p0 = p1;
			}
			if(closed) {
				// close the curve: connect the last point back to the first
				p1 = pts.get(pts.size() - 1);
				p2 = p3;
				p3 = pts.get(1);
				segs[segs.length - 1] = new CatmullRomSpline(splineType, p0, p1, p2, p3);
			}
			return new PolyCurve(segs);
		}
	}


	public static AABox getTransformedBounds(TransformInfo xform, IGeom geom, AABox result) {
		// The geom grows the wrapper, which transforms each box or point before growing result.
		geom.getBoundingBox(getBoundsTransformer(xform, result));
		return result;
	}


	public static AABox getBoundsTransformer(TransformInfo xform, final AABox aabb) {
		// For the identity transform, result itself is grown, with no wrapper.
		if(xform.isIdentity()) {
			return aabb;
		} else {
			final Matrix4d matrix = xform.getMatrix();
			// The anonymous AABox is only an adapter; its own extent is never grown and every add
			// goes to the captured aabb. Boxes are transformed whole, points one by one.
			return new AABox() {
				@Override
				public void add(AABox sv) {
					AABox t = sv.transform(matrix);
					aabb.add(t);
				}


				@Override
				public void add(ISearchVol sv) {
					// Generic search volumes are not expected here; with assertions off, they are
					// added without the transform.
					assert (false);
					aabb.add(sv);
				}


				@Override
				public void addPoint(double x, double y, double z) {
					Point3d p = new Point3d(x, y, z);
					matrix.transform(p);
					aabb.addPoint(p.x, p.y, p.z);
				}
			};
		}
	}

}
