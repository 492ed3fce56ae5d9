/*
 * Represents a rectangle lying in a plane perpendicular to one coordinate axis. It is stored as
 * that axis, its coordinate on it, min/max bounds in the two other axes, and a flipped flag. The
 * flag reverses the vertex order and negates the front normal and plane. Points, quad, mesh and
 * bounding box are all computed on demand from these immutable fields. Transforms accepted by
 * IDOF.ALIGNED yield another AARectangle; any other transform falls back to a Quad. Manipulation
 * handles drag one corner within the plane or slide the whole plane, each producing a new
 * rectangle.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.APlaneHandle;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.PlanarConstraint;
import melvotra.util.Pair;
import melvotra.util.theUtil;

public class AARectangle extends AFace implements IPolygon, IManipulatable {
	static final long serialVersionUID = 1;
	
	public static final byte X = 0;
	public static final byte Y = 1;
	public static final byte Z = 2;

	/**
	 * Axis the rectangle is perpendicular to, expected to be X, Y or Z; d_planeVal is the
	 * coordinate on that axis.
	 */
	public final byte d_plane; 
	public final double d_planeVal;
	
	/**
	 * In-plane bounds in the two remaining axes taken in x, y, z order: for an X plane
	 * d_minx/d_maxx bound world y and d_miny/d_maxy bound world z, for Y they are x and z, for Z
	 * they are x and y.
	 */
	public final double d_minx, d_miny;
	public final double d_maxx, d_maxy;
	
	public final boolean flipped;
	
	/**
	 * Unit square at z = 0 spanning 0..1 in x and y, unflipped.
	 */
	public AARectangle() {
		this(Z, 0, 0, 0, 1, 1, false);
	}
	
	/**
	 * Values are stored as given without checking that min <= max; construct sorts them before
	 * calling here.
	 */
	public AARectangle(byte plane, double planeVal, double minx, double miny, double maxx, double maxy, boolean flipOrient) {
		d_minx = minx;
		d_miny = miny;
		d_maxx = maxx;
		d_maxy = maxy;
		d_plane = plane;
		d_planeVal = planeVal;
		flipped = flipOrient;
	}

	/**
	 * Corners are derived from the bounds, so there are no stored points to merge and the same
	 * instance is returned.
	 */
	public IPolygon optimize(IPointOptimizer opt) {
		return this;
	}

	/**
	 * Picks the first axis (X, then Y, then Z) on which the two corners agree within 1e-9 and
	 * sorts the other two coordinates into min/max; the plane value comes from a, not an average.
	 * For a=(1,2,5), b=(3,0,5) only z agrees, giving a Z plane at 5 with x 1..3 and y 0..2. If no
	 * coordinate agrees null is returned; if two agree the earlier axis wins and one side has zero
	 * length.
	 */
	public static AARectangle construct(Point3d a, Point3d b, boolean flipped) {
		double x1, x2;
		double y1, y2;
		double val;
		int type;

		if (theUtil.eq(a.x, b.x, 1e-9)) {
			type = X;
			val = a.x;
			x1 = Math.min(a.y, b.y);
			x2 = Math.max(a.y, b.y);
			y1 = Math.min(a.z, b.z);
			y2 = Math.max(a.z, b.z);
		} else if (theUtil.eq(a.y, b.y, 1e-9)) {
			type = Y;
			val = a.y;
			x1 = Math.min(a.x, b.x);
			x2 = Math.max(a.x, b.x);
			y1 = Math.min(a.z, b.z);
			y2 = Math.max(a.z, b.z);
		} else if (theUtil.eq(a.z, b.z, 1e-9)) {
			type = Z;
			val = a.z;
			x1 = Math.min(a.x, b.x);
			x2 = Math.max(a.x, b.x);
			y1 = Math.min(a.y, b.y);
			y2 = Math.max(a.y, b.y);
		} else
			return null;
		
		return new AARectangle(((byte) type), val, x1, y1, x2, y2, flipped);
	}
	
	public AARectangle flipOrient() {
		return new AARectangle(d_plane, d_planeVal, d_minx, d_miny, d_maxx, d_maxy, !flipped);
	}

	/**
	 * Two opposite corners are enough to cover an axis-aligned rectangle; the given box is
	 * extended and returned, and an unrecognised axis adds nothing.
	 */
	public AABox getBoundingBox(AABox input) {
		switch (d_plane) {
		case X:
			input.addPoint(d_planeVal, d_minx, d_miny);
			input.addPoint(d_planeVal, d_maxx, d_maxy);
			break;
		case Y:
			input.addPoint(d_minx, d_planeVal, d_miny);
			input.addPoint(d_maxx, d_planeVal, d_maxy);
			break;
		case Z:
			input.addPoint(d_minx, d_miny, d_planeVal);
			input.addPoint(d_maxx, d_maxy, d_planeVal);
			break;
		}
		return input;
	}

	public void getBoundary(List<ICurve> boundary) {
		PolyUtil.getBoundary(boundary, this);
	}

	public Point2d getMin() {
		return new Point2d(d_minx, d_miny);
	}

	public Point2d getMax() {
		return new Point2d(d_maxx, d_maxy);
	}
	
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	// Transformation with potential to change winding
	private AARectangle transformAligned(Matrix4d xform) {
		// The bounding box corners are transformed and rebuilt through construct, which carries
		// over the old flipped flag unchanged.
		AABox box = getBoundingBox(new AABox());
		AARectangle r = construct(Util3D.xform(xform, box.getMin()),
				Util3D.xform(xform, box.getMax()), flipped);
		// A rotation or mirror can turn the rectangle to face the other way, so a negative dot
		// product between the transformed old front normal and the new front normal flips the
		// result to keep the front side where the transform sent it.
		return Util3D.xform(xform, getNormal(true)).dot(r.getNormal(true)) < 0 ? r.flipOrient() : r;
	}
	
	public IPolygon transform(TransformInfo info) {
		// The identity returns this instance itself; an aligned transform stays an AARectangle,
		// anything else becomes a general Quad.
		if (info.isIdentity()) {
			return this;
		}
		
		Matrix4d xform = info.getMatrix();
		if (IDOF.ALIGNED.accept(info))
			return transformAligned(xform);
		else
			return toQuad(xform);
	}
	
	/**
	 * Plane axis, plane value, bounds and flipped are compared exactly with no tolerance, so
	 * rectangles that differ by rounding are unequal.
	 */
	public boolean equals(Object other) {
		if (!(other instanceof AARectangle))
			return false;
		AARectangle o = (AARectangle) other;
		return (d_plane == o.d_plane)
				&& (d_planeVal == o.d_planeVal)
				&& getMin().equals(o.getMin()) 
				&& getMax().equals(o.getMax())
				&& this.flipped == o.flipped;
	}
	
	/**
	 * Built from the same fields as equals, so equal rectangles hash alike.
	 */
	public int hashCode() {
		return d_plane + theUtil.hashCode(d_planeVal) + getMin().hashCode() + getMax().hashCode() + Boolean.hashCode(flipped);
	}

	/**
	 * Corners come from getPoint and already follow the flipped winding; a null matrix leaves them
	 * untransformed, which triangulate relies on.
	 */
	public Quad toQuad(Matrix4d xform) {
		Point3d p0, p1, p2, p3;
		p0 = getPoint(0, 0);
		p1 = getPoint(0, 1);
		p2 = getPoint(0, 2);
		p3 = getPoint(0, 3);
		if (xform != null) {
			xform.transform(p0);
			xform.transform(p1);
			xform.transform(p2);
			xform.transform(p3);
		}
		return new Quad(p0, p1, p2, p3);
	}

	/**
	 * Unflipped, the front normal is the positive axis and the back normal the negative one;
	 * flipped swaps them, so a flipped Z rectangle gives (0,0,-1) for front.
	 */
	public Vector3d getNormal(boolean front) {
		Vector3d n;
		switch (d_plane) {
		case X:
			n = new Vector3d(1, 0, 0);
			break;
		case Y:
			n = new Vector3d(0, 1, 0);
			break;
		default:
			n = new Vector3d(0, 0, 1);
			break;
		}
		if (front == flipped)
			n.negate();
		return n;
	}

	/**
	 * The equation is axis - d_planeVal = 0, e.g. (0,0,1,-5) for z = 5, negated by the same rule
	 * as getNormal so it faces the requested side; an unrecognised axis yields null.
	 */
	public Plane3d getPlane(boolean front) {
		Plane3d plane;
		switch (d_plane) {
		case X:
			plane = new Plane3d(1, 0, 0, -d_planeVal);
			break;
		case Y:
			plane = new Plane3d(0, 1, 0, -d_planeVal);
			break;
		case Z:
			plane = new Plane3d(0, 0, 1, -d_planeVal);
			break;
		default:
			return null;
		}
		
		if (front == flipped)
			plane.negateEq();
		return plane;
	}

	public int getNumLoops() {
		return 1;
	}

	public int getNumPoints(int loop) {
		assert (loop == 0);
		return 4;
	}

	/**
	 * Unflipped vertices 0..3 wind counter-clockwise seen from the positive axis (for Y the
	 * corners step through z before x to achieve this), so their right-hand normal equals
	 * getNormal(true). Flipped maps index i to 3 - i, reversing the winding.
	 */
	public Point3d getPoint(int loop, int vertex) {
		assert (vertex < 4 && loop == 0);
		if (flipped)
			vertex = 3 - vertex;

		switch (d_plane) {
		case X:
			switch (vertex) {
			case 0:
				return new Point3d(d_planeVal, d_minx, d_miny);
			case 1:
				return new Point3d(d_planeVal, d_maxx, d_miny);
			case 2:
				return new Point3d(d_planeVal, d_maxx, d_maxy);
			default:
				return new Point3d(d_planeVal, d_minx, d_maxy);
			}
		case Y:
			switch (vertex) {
			case 0:
				return new Point3d(d_minx, d_planeVal, d_miny);
			case 1:
				return new Point3d(d_minx, d_planeVal, d_maxy);
			case 2:
				return new Point3d(d_maxx, d_planeVal, d_maxy);
			default:
				return new Point3d(d_maxx, d_planeVal, d_miny);
			}
		default:
			switch (vertex) {
			case 0:
				return new Point3d(d_minx, d_miny, d_planeVal);
			case 1:
				return new Point3d(d_maxx, d_miny, d_planeVal);
			case 2:
				return new Point3d(d_maxx, d_maxy, d_planeVal);
			default:
				return new Point3d(d_minx, d_maxy, d_planeVal);
			}
		}
	}

	public Mesh triangulate(double tol) {
		return toQuad(null).triangulate(tol);
	}

	/**
	 * p is reduced to the two in-plane coordinates; its coordinate along the plane axis is not
	 * examined, so it is classified by its projection.
	 */
	public PointClassify classify(Point3d p, double tol) {
		switch (d_plane) {
		case X:
			return classify(p.y, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		case Y:
			return classify(p.x, p.z, d_minx, d_maxx, d_miny, d_maxy, tol);
		default:
			return classify(p.x, p.y, d_minx, d_maxx, d_miny, d_maxy, tol);
		}
	}

	private static PointClassify classify(double px, double py, double minx,
			double maxx, double miny, double maxy, double tol) {
		// Within tol of the bounds counts as inside or on; among those, being within tol of any
		// edge line means ON_BOUNDARY. With bounds 0..2 by 0..1, (1,0.5) is INSIDE, (2,0.5) is
		// ON_BOUNDARY and (3,0.5) is OUTSIDE.
		if (theUtil.ge(px, minx, tol) && theUtil.le(px, maxx, tol)
				&& theUtil.ge(py, miny, tol) && theUtil.le(py, maxy, tol)) {
			if (theUtil.eq(px, minx, tol) || theUtil.eq(px, maxx, tol)
					|| theUtil.eq(py, miny, tol) || theUtil.eq(py, maxy, tol)) {
				return PointClassify.ON_BOUNDARY;
			} else {
				return PointClassify.INSIDE;
			}
		} else {
			return PointClassify.OUTSIDE;
		}
	}
	
	/**
	 * Drags one corner within the plane; the two coord indices pick which entries of [minx, miny,
	 * maxx, maxy] move.
	 */
	public static class VertHandle implements IHandle {
		public static final int MIN_X = 0;
		public static final int MIN_Y = 1;
		public static final int MAX_X = 2;
		public static final int MAX_Y = 3;
		
		private AARectangle geom;
		/**
		 * Clamp limits laid out like that array: bounds[0] and bounds[2] limit the first moved
		 * value, bounds[1] and bounds[3] the second.
		 */
		private final double[] bounds;
		private final int[] coords;
		
		public VertHandle(AARectangle geom, int coord1, int coord2) {
			this.geom = geom;
			// The field starts as the current bounds and the moved entries are opened to
			// +-MAX_VALUE, so only the fixed opposite edges limit the drag. For (MIN_X, MAX_Y) it
			// becomes [-MAX, miny, maxx, +MAX]: the new minx cannot pass maxx and the new maxy
			// cannot drop below miny. coord1 must be MIN_X or MAX_X and coord2 MIN_Y or MAX_Y for
			// the clamps in modify to line up.
			double[] bounds = new double[] { -Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE };
			this.bounds = getCoords(geom);
			this.bounds[coord1] = bounds[coord1];
			this.bounds[coord2] = bounds[coord2];
			this.coords = new int[] { coord1, coord2 };
		}
		
		public boolean equals(Object other) {
			// Only the moved coordinate pair is compared, not the rectangle, matching hashCode.
			return other == this || (other instanceof VertHandle  && Arrays.equals(((VertHandle)other).coords, coords));
		}

		public int hashCode() {
			return Arrays.hashCode(coords);
		}
		
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}

		private static double[] getCoords(AARectangle geom) {
			return new double[] { geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy };
		}
		
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(new Point(getLocation()));
		}

		protected Point3d getLocation() {
			// Reads the dragged corner from the current geom, so it follows each modify.
			final double[] coords = getCoords(geom);
			double c1 = coords[this.coords[0]];
			double c2 = coords[this.coords[1]];
			double val = geom.d_planeVal;
			Point3d pt;
			switch (geom.d_plane) {
			case X:
				pt = new Point3d(val, c1, c2);
				break;
			case Y:
				pt = new Point3d(c1, val, c2);
				break;
			case Z:
				pt = new Point3d(c1, c2, val);
				break;
			default:
				assert(false);
				return null;
			}
			return pt;
		}

		public ISnapConstraint getConstraint(Point3d anchor) {
			// Snapping is held to the rectangle's current plane.
			return new PlanarConstraint(geom.getPlane(true));
		}

		public void begin(Point3d previous, ISnapConstraint constraint) {
		}

		/**
		 * Drops the plane-axis coordinate of position, clamps the in-plane pair and stores the new
		 * rectangle in geom for later calls. Example: Z rectangle 0..2 by 0..1 with the (MAX_X,
		 * MAX_Y) handle has bounds [0, 0, +MAX, +MAX]; position (-1, 3, z) clamps x to 0 and
		 * yields x 0..0, y 0..3.
		 */
		public AARectangle modify(Point3d position) throws Exception {
			double c1, c2;
			switch (geom.d_plane) {
			case X:
				c1 = position.y;
				c2 = position.z;
				break;
			case Y:
				c1 = position.x;
				c2 = position.z;
				break;
			case Z:
				c1 = position.x;
				c2 = position.y;
				break;
			default:
				throw new Exception();
			}
			
			if (c1 < bounds[0])
				c1 = bounds[0];
			else if (c1 > bounds[2])
				c1 = bounds[2];
			
			if (c2 < bounds[1])
				c2 = bounds[1];
			else if (c2 > bounds[3])
				c2 = bounds[3];
			double[] coords = getCoords(geom);
			coords[this.coords[0]] = c1;
			coords[this.coords[1]] = c2;
			geom = new AARectangle(geom.d_plane, geom.d_planeVal, coords[0], coords[1], coords[2], coords[3], geom.flipped);
			return geom;
		}

		/**
		 * The last rectangle built by modify, or the starting one if modify never ran.
		 */
		public Object end() {
			return geom;
		}
	}
	
	/**
	 * Slides the whole rectangle along its axis while bounds and orientation stay fixed.
	 */
	public static class PlaneHandle extends APlaneHandle<AARectangle> {
		
		public PlaneHandle(AARectangle geom) {
			super(geom);
		}
		
		public boolean equals(Object other) {
			return super.equals(other) && other instanceof PlaneHandle;
		}
		
		public IGeomNode getGeom() {
			return GeomNodeUtil.newNode(getManipGeom());
		}

		protected Vector3d getPlaneNormal(AARectangle geom) {
			return geom.getPlane(true).getNormal();
		}

		protected AARectangle modify(AARectangle geom, double deltaDist) {
			// deltaDist runs along the front normal, which points down the axis when flipped,
			// hence the sign change: a flipped Z rectangle at z = 5 moved by 2 ends at z = 3.
			return new AARectangle(geom.d_plane, geom.d_planeVal + (geom.flipped ? -deltaDist : deltaDist), geom.d_minx, geom.d_miny, geom.d_maxx, geom.d_maxy, geom.flipped);
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// One handle per corner, each moving one x bound and one y bound, plus one handle that
		// moves the plane.
		return Arrays.asList(new IHandle[] {
				new VertHandle(this, VertHandle.MIN_X, VertHandle.MIN_Y),
				new VertHandle(this, VertHandle.MIN_X, VertHandle.MAX_Y),
				new VertHandle(this, VertHandle.MAX_X, VertHandle.MIN_Y),
				new VertHandle(this, VertHandle.MAX_X, VertHandle.MAX_Y),
				new PlaneHandle(this) });
	}
}
