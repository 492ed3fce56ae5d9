/*
 * Builds a solid wall from a reference curve. The curve is reduced to a list of reference
 * vertices, taken directly from linear pieces or by discretizing. Each vertex gets a front/back
 * pair pushed sideways by the thickness according to the alignment, with mitered joins, and those
 * pairs are copied upward by the height. toMesh turns the vertices into quads laid out group by
 * group, and getFaceRange gives each group's primitive index range, which picking, search and
 * every handle use to address faces. Handles wrap the curve's own vertex handles and add
 * thickness, height and endcap handles, each returning a new WallGeom rather than changing this
 * one.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Inter3D;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.AExtrudeHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.theUtil;

/**
 * Immutable.
 */
public class WallGeom implements IGeom, IManipulatable {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Tolerance handed to getSegments when the reference curve is not made only of linear pieces
	 * and has to be discretized into reference vertices.
	 */
	private static final double NONLINEAR_CURVE_TOL = .001;
	/**
	 * Compares x and y exactly and ignores z, so discretized points stacked vertically count as
	 * the same reference vertex.
	 */
	private static boolean equal2d(Point3d a, Point3d b) {
		return a.x == b.x && a.y == b.y;
	}
	/**
	 * LEFT puts the full thickness on the side of the curve direction turned a quarter turn
	 * counterclockwise in xy, RIGHT on the other side, and CENTER splits it in half on both sides.
	 */
	public static enum Alignment {
		LEFT,
		RIGHT,
		CENTER;
		/**
		 * Used to turn a negative thickness into a positive one on the other side of the curve;
		 * CENTER is symmetric, so it maps to itself.
		 */
		Alignment opposite() {
			switch(this) {
			case LEFT: return RIGHT;
			case RIGHT: return LEFT;
			default:
				return CENTER;
			}
		}
	}

	/**
	 * Faces of the generated mesh; note the quads are laid out as SIDE1, SIDE2, ENDCAP_START,
	 * ENDCAP_END, BOTTOM, TOP, not in declaration order.
	 */
	public static enum Face {
		SIDE1, SIDE2, BOTTOM, TOP, ENDCAP_START, ENDCAP_END;
	}

	//normalized direction from a to b, projected onto the xy plane
	private static Vector3d vectorN2d(Point3d a, Point3d b) {
		// Dropping z before normalizing keeps offsets and miters horizontal even when the
		// reference curve rises or falls.
		Vector3d v = new Vector3d(b.x - a.x, b.y - a.y, 0);
		v.normalize();
		return v;
	}

	public final ICurve refCurve;
	public final Alignment alignment;
	public final double thickness;
	/**
	 * Vertical extent added to every bottom vertex; the reference curve marks the bottom of the
	 * wall.
	 */
	public final double height;
	/**
	 * Lazily filled by getReferenceVerts and returned as-is to every later call, so the array must
	 * not be modified; transient, so it is rebuilt after deserialization.
	 */
	private transient Point3d[] d_refCurveVerts;

	public WallGeom(ICurve refCurve, Alignment alignment, double thickness, double height) {
		this.refCurve = refCurve;
		this.alignment = alignment;
		this.thickness = thickness;
		this.height = height;
		d_refCurveVerts = null;
	}
	
	@Override
	public WallGeom optimize(IPointOptimizer optimizer) {
		ICurve curve = refCurve.optimize(optimizer);
		// Returning this when the curve optimizes to the same instance also keeps the cached
		// reference vertices.
		if (curve == refCurve) {
			return this;
		}
		return new WallGeom(curve, alignment, thickness, height);
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		// Uses the untransformed wall vertices, so the box covers mitered corners and the full
		// thickness and height, not just the reference curve.
		box.add(generateVerts());
		return box;
	}
	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}
	@Override
	public IGeom transform(TransformInfo info) {
		// Any non-identity transform yields a Mesh instead of a WallGeom, because offsets are
		// always computed in xy and height along +z, which cannot express a rotated or sheared
		// wall.
		if (info.isIdentity()) {
			return this;
		}
		return toMesh(info.getMatrix());
	}
	
	public boolean isWrapped() {
		return refCurve.isClosed();
	}
	/**
	 * Also treats an open curve with at least three reference vertices whose ends coincide within
	 * 1E-9 as a loop, but only for mitering; endcaps still follow isWrapped.
	 */
	private boolean looksWrapped() {
		if (isWrapped()) {
			return true;
		}
		Point3d[] referenceVerts = getReferenceVerts();
		return referenceVerts.length >= 3 && referenceVerts[0].epsilonEquals(referenceVerts[referenceVerts.length - 1], 1E-9);
	}
	/**
	 * With n reference vertices, vertices 2k and 2k+1 are the front and back bottom points of
	 * vertex k, and their top copies sit 2n further on; matrix, when given, is applied to the
	 * generated vertices in place.
	 */
	public Mesh toMesh(Matrix4d matrix) {
		//points are z-up
		//bottom vertices come first as front/back pairs per reference vertex, followed by the matching top vertices
		//face order:
		//side1, side2, end1, end2, bottom, top
		Point3d[] referenceVerts = getReferenceVerts();
		
		// Zero reference vertices give an empty mesh rather than a negative prim count.
		if (referenceVerts.length == 0) {
			return new Mesh(new Point3d[0], new int[0], Mesh.PT_QUADS, Mesh.FLAG_SOLID);
		}
		
		Point3d[] verts = generateVerts(referenceVerts);
		if (matrix != null) {
			for (Point3d vert : verts) {
				matrix.transform(vert);
			}
		}
		int numPrims = getNumPrims(1);
		// Each face group writes into the slot getFaceRange reserves, so a quad's position in
		// indices is exactly the primitive index that handles look up.
		int[] indices = new int[numPrims * 4];
		int cursor = 0;
		int[] bottomRange = getFaceRange(Face.BOTTOM, numPrims);
		int[] topRange = getFaceRange(Face.TOP, numPrims);
		int[] side1Range = getFaceRange(Face.SIDE1, numPrims);
		int[] side2Range = getFaceRange(Face.SIDE2, numPrims);
		int[] endcapStartRange = getFaceRange(Face.ENDCAP_START, numPrims);
		int[] endcapEndRange = getFaceRange(Face.ENDCAP_END, numPrims);
		
		// Example: three reference vertices give top vertices starting at 6, so segment 1 uses
		// bottom vertices 2 to 5 and top vertices 8 to 11.
		int topOffset = referenceVerts.length * 2;
		
		//back side
		int[] firstSideRange = alignment == Alignment.RIGHT ? side1Range : side2Range;
		int firstSideIx = firstSideRange[0] * 4;
		for (int s = 0; s < firstSideRange[1]; s++) {
			// Each side quad runs from vertex k to k+1 along one side, bottom to top; the vertex
			// order sets the winding and so the direction of the face normal.
			int base = s << 1;
			int outer = base + topOffset;
			indices[firstSideIx++] = base + 1;
			indices[firstSideIx++] = base + 3;
			indices[firstSideIx++] = outer + 3;
			indices[firstSideIx++] = outer + 1;
		}
		
		//front side
		int[] secondSideRange = alignment == Alignment.RIGHT ? side2Range : side1Range;
		int secondSideIx = secondSideRange[0] * 4;
		for (int s = 0; s < secondSideRange[1]; s++) {
			int base = s << 1;
			int outer = base + topOffset;
			indices[secondSideIx++] = base + 2;
			indices[secondSideIx++] = base;
			indices[secondSideIx++] = outer;
			indices[secondSideIx++] = outer + 2;
		}
		
		//bottom
		int bottomIx = bottomRange[0] * 4;
		// Bottom and top quads join the pairs of consecutive reference vertices; top lists its
		// corners in the reverse cyclic order of bottom, so the two faces point opposite ways.
		for (int s = 0; s < bottomRange[1]; s++) {
			int base = s << 1;
			indices[bottomIx++] = base + 1;
			indices[bottomIx++] = base;
			indices[bottomIx++] = base + 2;
			indices[bottomIx++] = base + 3;
		}
		//top
		int topIx = topRange[0] * 4;
		for (int s = 0; s < topRange[1]; s++) {
			int base = (s << 1) + topOffset;
			indices[topIx++] = base;
			indices[topIx++] = base + 1;
			indices[topIx++] = base + 3;
			indices[topIx++] = base + 2;
		}
		
		// Caps exist only on open walls; the start cap uses the first pair and the end cap the
		// last pair, at topOffset - 2 and topOffset - 1, plus their top copies. With one reference
		// vertex these two caps are the only quads.
		if (endcapStartRange[1] > 0) {
			int ix = endcapStartRange[0] * 4;
			indices[ix++] = 0;
			indices[ix++] = 1;
			indices[ix++] = 1 + topOffset;
			indices[ix++] = 0 + topOffset;
		}
		
		if (endcapEndRange[1] > 0) {
			int ix = endcapEndRange[0] * 4;
			indices[ix++] = topOffset - 1;
			indices[ix++] = topOffset - 2;
			indices[ix++] = (topOffset * 2) - 2;
			indices[ix++] = (topOffset * 2) - 1;
		}
		
		return new Mesh(verts, indices, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
	}
	/**
	 * Returns {first primitive index, count} for the face within the mesh toMesh builds.
	 */
	public int[] getFaceRange(Face face) {
		return getFaceRange(face, getNumPrims(1));
	}
	protected int[] getFaceRange(Face face, int primCount) {
		if (primCount == 0) {
			return new int[] { 0, 0 };
		}
		// primCount 2 comes only from a single reference vertex (no segments, two caps), so only
		// the caps exist.
		if (primCount == 2) {
			switch(face) {
			case ENDCAP_START: return new int[] { 0, 1 };
			case ENDCAP_END: return new int[] { 1, 1 };
			default: return new int[] { 0, 0 };
			}
		}
		int numEndcaps = getNumEndcaps();
		// Example: an open wall with 3 reference vertices has 10 prims, so segmentCount 2 gives
		// SIDE1 {0,2}, SIDE2 {2,2}, ENDCAP_START {4,1}, ENDCAP_END {5,1}, BOTTOM {6,2}, TOP {8,2};
		// a wrapped wall has numEndcaps 0, so both cap counts are 0.
		int segmentCount = (primCount - numEndcaps) / 4;
		//side1, side2, end1, end2, bottom, top
		switch(face) {
		case ENDCAP_START: return new int[] { segmentCount * 2, numEndcaps / 2 };
		case ENDCAP_END: return new int[] { (segmentCount * 2) + 1, numEndcaps / 2 };
		case SIDE1: return new int[] { 0, segmentCount };
		case SIDE2: return new int[] { segmentCount, segmentCount };
		case BOTTOM: return new int[] { (segmentCount * 2) + numEndcaps, segmentCount };
		case TOP: return new int[] { (segmentCount * 3) + numEndcaps, segmentCount };
		}
		return null;
	}
	public int getNumEndcaps() {
		// Uses isWrapped, not looksWrapped, so an open curve with coincident ends still gets two
		// caps.
		return isWrapped() ? 0 : 2;
	}

	@Override
	public int getNumPrims(int flags) {
		// Only flag bit 1 counts faces; other flags give 0. n reference vertices give n - 1
		// segments of four quads plus the caps, e.g. 2 vertices on an open wall give 6.
		if (GeomUtil.test(flags, 1)) {
			int length = getReferenceVerts().length;
			if (length == 0) {
				return 0;
			}
			return (length - 1) * 4 + getNumEndcaps();
		}
		return 0;
	}
	
	@Override
	public boolean isAxisAlignedBlock(TransformInfo info) {
		//needs to be non-wraped, two-vertex, vertical,
		if (getNumPrims(1) != 6) {
			// Six prims means exactly two reference vertices on an open wall.
			return false;
		}
		if (refCurve instanceof ILinearCurve && ((ILinearCurve)refCurve).getNumVerts() == 2) {
			Point3d a = ((ILinearCurve) refCurve).getVert(0);
			Point3d b = ((ILinearCurve) refCurve).getVert(1);
			if (info != null && !info.isIdentity()) {
				Matrix4d matrix = info.getMatrix();
				a = Util3D.xform(matrix, a);
				b = Util3D.xform(matrix, b);
			}
			// After the optional transform, equal z plus equal x or equal y means the segment is
			// horizontal and parallel to an axis.
			return theUtil.eq(a.z, b.z, 1E-6) && (theUtil.eq(a.x, b.x, 1E-6) || theUtil.eq(a.y, b.y, 1E-6));
		}
		//TODO: other cases
		return false;
	}
	@Override
	public boolean isShell() {
		return false;
	}

	public Point3d[] generateVerts() {
		return generateVerts(getReferenceVerts());
	}
	/*
	Vertices returned as bottom front/back pairs per reference vertex, followed by the same pairs raised by the height
	*/
	protected Point3d[] generateVerts(Point3d ... refVerts) {
		if (refVerts.length == 0) {
			return new Point3d[0];
		}
		// A single vertex has no direction, so its pair is offset along +y by the thickness
		// whatever the alignment.
		if (refVerts.length == 1) {
			Point3d v = refVerts[0];
			return new Point3d[] {
				new Point3d(v.x, v.y + thickness, v.z),
				new Point3d(v),
				new Point3d(v.x, v.y + thickness, v.z + height),
				new Point3d(v.x, v.y, v.z + height),
			};
		}

		// Two points (front, back) per reference vertex, doubled for the top copies.
		Point3d[] verts = new Point3d[refVerts.length * 2 * 2];
		int a = 0;
		int refCount = refVerts.length - 1;
		Vector3d[] dirs = new Vector3d[refCount];
		// Directions are computed up front so each join can read the next segment's direction,
		// including the wrap from the last segment back to the first.
		for (int r = 0; r < refCount; r++) {
			dirs[r] = vectorN2d(refVerts[r], refVerts[r + 1]);
		}
		boolean looksWrapped = looksWrapped();
		for (int r = 0; r < refCount; r++) {
			Point3d lastRef = refVerts[r];
			Point3d ref = refVerts[r + 1];
			Vector3d dir = dirs[r];
			// Offsets are taken at the segment's start vertex; the segment's end is produced by
			// the join below.
			Point3d[] planarOffsets = getOffsetPoints(lastRef, ref);

			// Only the first segment writes its start pair; every later start is the previous
			// join.
			if (r == 0) {
				verts[a++] = new Point3d(planarOffsets[0]);
				verts[a++] = new Point3d(planarOffsets[1]);
			}

			//join last two segments
			Vector3d bisector = null;

			Vector3d nextDir = null;
			// Joins are mitered at interior vertices, or at the closing vertex when the curve
			// looks wrapped. When the two directions are parallel or opposite, their sum gives no
			// usable bisector, so the segment direction is used and the end is cut square.
			if (looksWrapped || r < refCount - 1) {
				nextDir = dirs[(r + 1) % refCount];
				if (!theUtil.eq(Math.abs(dir.dot(nextDir)), 1, 1E-6)) {
					bisector = Util3D.add(dir, nextDir);
					bisector.normalize();
				}
			}
			if (bisector == null) {
				bisector = new Vector3d(dir);
			}
			
			//rotate 90 degrees in the xy plane
			double tempX = bisector.x;
			bisector.x = -bisector.y;
			bisector.y = tempX;

			//find the join point
			double[] tParams0 = Inter3D.lineLineProximityT(ref, bisector, planarOffsets[0], dir, 1E-6);
			double[] tParams1 = Inter3D.lineLineProximityT(ref, bisector, planarOffsets[1], dir, 1E-6);
			
			// When no meeting point is returned, the reference vertex itself is used.
			Point3d joinPoint0 = tParams0 != null ? Util3D.linePoint(ref, bisector, tParams0[0]) : new Point3d(ref);
			Point3d joinPoint1 = tParams1 != null ? Util3D.linePoint(ref, bisector, tParams1[0]) : new Point3d(ref);
			verts[a++] = joinPoint0;
			verts[a++] = joinPoint1;
			
			// On a curve that looks wrapped the start pair was only a square offset; it is
			// replaced with the closing miter so the wall's start and end use the same corners.
			if (looksWrapped && r == refCount - 1) {
				verts[0] = new Point3d(joinPoint0);
				verts[1] = new Point3d(joinPoint1);
			}
		}
		Vector3d heightVector = new Vector3d(0, 0, height);
		int topStartIx = verts.length / 2;
		// a must equal 2n here: two start points plus two per segment.
		assert(a == topStartIx);
		for (int v = 0; v < topStartIx; v++) {
			verts[v + topStartIx] = Util3D.add(verts[v], heightVector);
		}
		return verts;
	}
	
	/**
	 * Returns {front, back} at ref0, offset perpendicular to ref0→ref1 in xy. Example, segment
	 * along +x with thickness 2, relative to ref0: LEFT gives {(0,2), ref0}, RIGHT {ref0, (0,-2)},
	 * CENTER {(0,1), (0,-1)}. For LEFT and RIGHT one entry is ref0 itself, so callers copy before
	 * storing it.
	 */
	private Point3d[] getOffsetPoints(Point3d ref0, Point3d ref1) {
		double dx = ref1.x - ref0.x;
		double dy = ref1.y - ref0.y;
		Vector3d a = null;
		if (Math.abs(dx) < 1E-15 && Math.abs(dy) < 1E-15) {
			a = new Vector3d(1, 0, 0); //degenerate segment: arbitrarily offset along x
		} else {
			a = new Vector3d(-dy, dx, 0);
			a.normalize();
		}
		switch (alignment) {
		case LEFT:
			a.scale(thickness);
			return new Point3d[] {
				Util3D.add(ref0, a),
				ref0
			};
		case RIGHT:
			a.scale(thickness);
			return new Point3d[] {
				ref0,
				Util3D.sub(ref0, a)
			};
		default:
			a.scale(thickness * 0.5);
			return new Point3d[] {
				Util3D.add(ref0, a),
				Util3D.sub(ref0, a)
			};
		}
	}
	
	/**
	 * Get the reference verts from the base curve, or if it isn't linear, by discretizing the curve.
	 */
	private Point3d[] getReferenceVerts() {
		if (d_refCurveVerts != null) {
			return d_refCurveVerts;
		}
		// Vertices are read directly only when every leaf of refCurve is linear; otherwise the
		// curve is discretized.
		List<ILinearCurve> lin = toLinear(refCurve);
		List<Point3d> verts;
		if (!lin.isEmpty()) {
			verts = new ArrayList<>();
			for (ILinearCurve c : lin) {
				for (int i = 0; i < c.getNumVerts(); i++) {
					// Dropping exact repeats of the previous vertex removes the shared endpoint
					// where one linear piece ends and the next begins, which would otherwise form
					// a zero-length segment.
					if (verts.isEmpty() || !c.getVert(i).equals(verts.get(verts.size() - 1))) verts.add(c.getVert(i));
				}
			}
		} else {
			// The segment mesh is read as (start, end) index pairs: each segment's start is kept,
			// and the last segment's end is appended after the loop.
			Mesh segments = refCurve.getSegments(NONLINEAR_CURVE_TOL);
			if (segments.indices.length == 0) {
				// This empty result is not cached, so the curve is discretized again on the next
				// call.
				return new Point3d[0];
			}
			verts = new ArrayList<>(segments.indices.length / 2 - 1);
			Point3d lastVert = null;
			for (int i = 0; i < segments.indices.length; i += 2) {
				Point3d currVert = segments.vertices[segments.indices[i]];
				// lastVert tracks the previous segment's start, not the last kept vertex.
				if (lastVert == null || !equal2d(lastVert, currVert)) {
					verts.add(currVert);
				}
				lastVert = currVert;
			}
			Point3d currVert = segments.vertices[segments.indices[segments.indices.length - 1]];
			if (lastVert == null || !equal2d(lastVert, currVert)) {
				verts.add(currVert);
			}
		}
		d_refCurveVerts = verts.toArray(new Point3d[verts.size()]);
		return d_refCurveVerts;
	}

	
	@Override
	public boolean canExplode() {
		return true;
	}
	@Override
	public Collection<IGeom> explode(Collection<IGeom> result) {
		// Explodes into one mesh of the untransformed quads.
		result.add(toMesh(null));
		return result;
	}
	
	@Override
	public void pickBox(Object locationId, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException {
		// A fresh mesh is built on every call, and only when the filter accepts at least one
		// face-related geometry type.
		if (filter.acceptGeomType(locationId, GeomType.FACE) || filter.acceptGeomType(locationId, GeomType.FACE_EDGE) || filter.acceptGeomType(locationId, GeomType.FACE_VERTEX)) {
			Mesh mesh = toMesh(null);
			mesh.pickBox(locationId, filter, hull, collector);
		}
	}
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object locationId, Point3d v0, Point3d v1, Vector3d dir, ITest<AABox> boxFilter) {
		if (filter.acceptGeomType(locationId, GeomType.FACE) || filter.acceptGeomType(locationId, GeomType.FACE_EDGE) || filter.acceptGeomType(locationId, GeomType.FACE_VERTEX)) {
			Mesh mesh = toMesh(null);
			mesh.pickPoints(collector, filter, locationId, v0, v1, dir, boxFilter);
		}
	}
	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		// Results are the quads of a freshly built mesh, numbered as in getFaceRange.
		toMesh(null).find(test, result);
	}
	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		toMesh(null).getAll(result);
	}
	
	/**
	 * An empty list means refCurve has no linear pieces or contains a non-linear piece.
	 */
	private List<ILinearCurve> toLinear(ICurve curve) {
		ArrayList<ILinearCurve> list = new ArrayList<>();
		if (!toLinear(curve, list)) {
			return Collections.emptyList();
		}
		return list;
	}
	/**
	 * Flattens PolyCurve children in order; any non-linear leaf makes the result false even after
	 * earlier leaves were appended.
	 */
	private boolean toLinear(ICurve curve, List<ILinearCurve> list) {
		if (curve instanceof ILinearCurve) {
			list.add((ILinearCurve) curve);
			return true;
		} else if (curve instanceof PolyCurve) {
			for (ICurve c : ((PolyCurve) curve).curves) {
				if (!toLinear(c, list)) {
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		List<ILinearCurve> linear = toLinear(refCurve);
		// Handles are offered only for curves made of linear pieces.
		if (linear.isEmpty()) {
			return Collections.emptyList();
		}
		List<IHandle> handles = new ArrayList<>();
		// Each curve handle is wrapped in a VertHandle that turns every edited curve back into a
		// wall.
		BiConsumer<IManipulatable, Boolean> consumer = (c, isBottom) -> {
			for (IHandle h : c.generateManipHandles()) {
				handles.add(new VertHandle(this, h, isBottom));
			}
		};
		// Both casts require the curve and its translated copy to be IManipulatable.
		consumer.accept((IManipulatable) refCurve, true);
		// Top vertex handles come from a copy lifted by height so they sit on the top face;
		// VertHandle lowers their results again.
		consumer.accept((IManipulatable) refCurve.transform(new TransformInfo(TransformUtil.translate(0, 0, height))), false);
		// LEFT and RIGHT only get handles on SIDE1, the face offset from the curve; for CENTER
		// both sides move. There is one handle per quad of the face.
		Face[] thicknessFaces = alignment == Alignment.CENTER ? new Face[] { Face.SIDE1, Face.SIDE2 } : new Face[] { Face.SIDE1 };
		for (Face thicknessFace : thicknessFaces) {
			int[] range = getFaceRange(thicknessFace);
			for (int i = range[0]; i < range[0] + range[1]; i++) {
				handles.add(new ThicknessHandle(this, i));
			}
		}
		handles.add(new HeightHandle(this, Face.BOTTOM));
		handles.add(new HeightHandle(this, Face.TOP));
		if (refCurve instanceof IManipulatable && !isWrapped()) {
			List<IHandle> refHandles = new ArrayList<>(((IManipulatable) refCurve).generateManipHandles());
			if (!refHandles.isEmpty()) {
				// The first and last curve handles are used as the handles of the start and end
				// vertex.
				handles.add(new EndcapHandle(this, Face.ENDCAP_START, refHandles.get(0)));
				handles.add(new EndcapHandle(this, Face.ENDCAP_END, refHandles.get(refHandles.size() - 1)));
			}
		}
		return handles;
	}
	
	/**
	 * Drags one side quad, identified by its primitive index in toMesh, along its normal to change
	 * the thickness.
	 */
	private static class ThicknessHandle extends AExtrudeHandle<WallGeom> {
		private final int d_faceIx;
		public ThicknessHandle(WallGeom geom, int faceIx) {
			super(geom);
			d_faceIx = faceIx;
		}
		@Override
		public boolean equals(Object o) {
			return super.equals(o) && o instanceof ThicknessHandle && ((ThicknessHandle) o).d_faceIx == d_faceIx;
		}
		@Override
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getManipGeom().toMesh(null).getPrimitive(d_faceIx));
		}
		@Override
		protected Vector3d getExtrudeDir(WallGeom manipGeom) {
			return ((Quad) getManipGeom().toMesh(null).getPrimitive(d_faceIx)).getNormal(true);
		}
		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d dir, double len) {
			if (geom.alignment == Alignment.CENTER) {
				// For CENTER each side sits at half the thickness, so moving one face by len
				// changes the thickness by twice len.
				len *= 2;
			}
			double newThickness = geom.thickness + len;
			Alignment alignment = geom.alignment;
			// Dragging past the opposite face flips the alignment and keeps the thickness
			// positive: LEFT, thickness 1, len -3 gives RIGHT, thickness 2.
			if (newThickness < 0) {
				alignment = geom.alignment.opposite();
				newThickness = -newThickness;
			}
			return new WallGeom(geom.refCurve, alignment, newThickness, geom.height);
		}
	}
	
	/**
	 * Drags the whole top or bottom face vertically.
	 */
	private static class HeightHandle extends AExtrudeHandle<WallGeom> {
		private final Face d_face;
		public HeightHandle(WallGeom geom, Face face) {
			super(geom);
			d_face = face;
		}
		@Override
		public boolean equals(Object o) {
			return super.equals(o) && o instanceof HeightHandle && ((HeightHandle) o).d_face == d_face;
		}
		@Override
		public IGeomNode getGeom() {
			// Shows all quads of the face grouped as one geometry.
			int[] range = getManipGeom().getFaceRange(d_face);
			Mesh mesh = getManipGeom().toMesh(null);
			List<IPrimitive> prims = new ArrayList<>(range[1]);
			for (int i = range[0]; i < range[0] + range[1]; i++) {
				prims.add(mesh.getPrimitive(i));
			}
			return GeomNodeUtil.newNode(GeomUtil.group(prims));
		}
		@Override
		protected WallGeom extrude(WallGeom geom, Vector3d dir, double len) throws Exception {
			if (d_face == Face.TOP) {
				double newHeight = geom.height + len;
				// Top: height changes by len and is clamped at 0.
				if (newHeight < 0) {
					newHeight = 0; //TODO: instead of setting height to zero shift box to have zero current height
				}
				return new WallGeom(geom.refCurve, geom.alignment, geom.thickness, newHeight);
			} else {
				// Bottom: raising the bottom by len lifts the curve and shortens the wall by the
				// same amount, capped so height never goes negative. Example: height 3, len 1
				// gives the curve raised 1 and height 2; len 5 gives the curve raised 3 and height
				// 0.
				if (len > geom.height) {
					len = geom.height;
				}
				double newHeight = geom.height - len;
				TransformInfo transform = new TransformInfo(TransformUtil.translate(0, 0, len));
				ICurve curve = geom.refCurve.transform(transform);
				return new WallGeom(curve, geom.alignment, geom.thickness, newHeight);
			}
		}
		@Override
		protected Vector3d getExtrudeDir(WallGeom geom) {
			// Both faces extrude along +z, so a positive len always moves the face up.
			return GeomConstants.VEC3D_ZPOS;
		}
	}

	/**
	 * Forwards every call to a curve handle and turns each curve it returns into a new wall with
	 * the same alignment, thickness and height.
	 */
	private static class VertHandle implements IHandle {
		private WallGeom geom;
		private final IHandle handle;
		private final boolean bottom;
		public VertHandle(WallGeom geom, IHandle handle, boolean bottom) {
			this.geom = geom;
			this.handle = handle;
			this.bottom = bottom;
		}
		@Override
		public boolean equals(Object o) {
			// Equality ignores the wall, comparing only the wrapped handle and the bottom/top
			// flag.
			return o == this || o instanceof VertHandle && ((VertHandle) o).handle.equals(handle) && ((VertHandle) o).bottom == bottom;
		}
		@Override
		public IGeomNode getGeom() {
			return handle.getGeom();
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return handle.getPickFilter();
		}
		@Override
		public void begin(Point3d pickLoc, ISnapConstraint snapConstraint) {
			handle.begin(pickLoc, snapConstraint);
		}
		@Override
		public ISnapConstraint getConstraint(Point3d pickLoc) {
			return handle.getConstraint(pickLoc);
		}
		@Override
		public Object modify(Point3d loc) throws Exception {
			// The current wall is replaced after each step, so later steps build from it.
			geom = modify(handle.modify(loc));
			return geom;
		}
		@Override
		public Object end() {
			geom = modify(handle.end());
			return geom;
		}
		protected WallGeom modify(Object newValue) {
			if (newValue instanceof ICurve) {
				ICurve curve = (ICurve) newValue;
				// Top handles work on a curve lifted by height, so the result is lowered by height
				// to recover the bottom reference curve.
				if (!bottom) {
					curve = curve.transform(new TransformInfo(TransformUtil.translate(0, 0, -geom.height)));
				}
				return new WallGeom(curve, geom.alignment, geom.thickness, geom.height);
			}
			// Results that are not curves leave the wall unchanged.
			return geom;
		}
	}

	/**
	 * Drags an end cap by driving the curve handle of the matching end vertex.
	 */
	private static class EndcapHandle implements IHandle {
		private WallGeom d_geom;
		private final Face d_face;
		private final IHandle d_refHandle;
		/**
		 * Pick location of the current drag: set in begin, advanced in modify and cleared in end.
		 */
		private Point3d t_pickLoc;

		public EndcapHandle(WallGeom geom, Face face, IHandle refHandle) {
			d_geom = geom;
			d_face = face;
			d_refHandle = refHandle;
		}
		@Override
		public boolean equals(Object o) {
			// Equality depends only on which cap, not on the wall or the curve handle.
			return o == this || o instanceof EndcapHandle && ((EndcapHandle) o).d_face == d_face; 
		}
		@Override
		public IGeomNode getGeom() {
			int[] range = d_geom.getFaceRange(d_face);
			// This handle is created only for open walls, whose caps each hold exactly one quad.
			assert(range[1] == 1);
			Mesh mesh = d_geom.toMesh(null);
			return GeomNodeUtil.newNode(mesh.getPrimitive(range[0]));
		}
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}
		@Override
		public ISnapConstraint getConstraint(Point3d location) {
			// Uses the curve handle's constraint when it has one; otherwise motion is restricted
			// to the line through location along the cap's normal.
			ISnapConstraint constraint = d_refHandle.getConstraint(location);
			if (constraint != null) {
				return constraint;
			}
			IPolygon polygon = (IPolygon) getGeom().getLocalGeom();
			Vector3d normal = polygon.getNormal(true);
			return new LineConstraint(location, normal);
		}
		@Override
		public void begin(Point3d pickLoc, ISnapConstraint constraint) {
			t_pickLoc = pickLoc;
			IGeomNode available = d_refHandle.getGeom().flatten();
			// When the curve handle shows a single point, its drag starts at that vertex rather
			// than at the spot picked on the cap.
			if (available.getLocalGeom() instanceof Point) {
				Point p = (Point) available.getLocalGeom();
				pickLoc = p.loc;
			}
			d_refHandle.begin(pickLoc, constraint);
		}
		@Override
		public Object modify(Point3d loc) throws Exception {
			IGeomNode available = d_refHandle.getGeom().flatten();
			if (available.getLocalGeom() instanceof Point) {
				Point p = (Point) available.getLocalGeom();
				// Cursor motion since the last step is added to the vertex's current location, and
				// t_pickLoc moves by the same amount. Example: pick at (5,0,0), vertex at (0,0,0),
				// cursor to (6,0,0): the curve handle receives (1,0,0).
				Vector3d offset = Util3D.vector(t_pickLoc, loc);
				loc = Util3D.add(p.loc, offset);
				t_pickLoc = Util3D.add(t_pickLoc, offset);
			}
			Object newValue = d_refHandle.modify(loc);
			d_geom = replace(newValue);
			return d_geom;
		}
		@Override
		public Object end() {
			Object newValue = d_refHandle.end();
			d_geom = replace(newValue);
			t_pickLoc = null;
			return d_geom;
		}
		private WallGeom replace(Object newValue) {
			// Non-curve results keep the current wall.
			if (newValue instanceof ICurve) {
				return new WallGeom((ICurve) newValue, d_geom.alignment, d_geom.thickness, d_geom.height);
			}
			return d_geom;
		}
	}

}
