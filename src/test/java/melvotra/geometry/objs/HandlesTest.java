/*
 * Tests drag handles of geometry objects. Each drag runs begin, modify and end in that order and
 * checks the geometry that comes back. The cases cover the corners and faces of an axis-aligned
 * box, the plane and corners of a rectangle, polygon vertex and offset handles, and the top and
 * bottom of an extrusion. They also cover wall height, thickness and vertex handles. Further
 * checks show that a later modify leaves an earlier result unchanged and that a flipped rectangle
 * still follows its plane handle.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;

class HandlesTest {

	/**
	 * Picks handles by exact simple class name, keeping the order that generateManipHandles yields
	 * them in, so index-based picks depend on that order.
	 */
	private static List<IHandle> handles(IManipulatable g, String type) {
		List<IHandle> out = new ArrayList<>();
		for (IHandle h : g.generateManipHandles())
			if (h.getClass().getSimpleName().equals(type))
				out.add(h);
		return out;
	}

	/** Drags h from click to pos; returns end() */
	private static Object drag(IHandle h, Point3d click, Point3d pos) throws Exception {
		// The constraint comes from the handle itself at the click point, and the result comes
		// from end(), not from modify.
		h.begin(click, h.getConstraint(click));
		h.modify(pos);
		return h.end();
	}

	private static void assertBox(AABoxGeom b, Point3d min, Point3d max) {
		assertTrue(b.min.epsilonEquals(min, 1e-9) && b.max.epsilonEquals(max, 1e-9), b.min + " " + b.max);
	}

	@Test
	void dragHandles() throws Exception {
		AABoxGeom box = new AABoxGeom(new AABox(p(0, 0, 0), p(1, 2, 3)));
		List<IHandle> hs = new ArrayList<>(box.generateManipHandles());
		// Index 0 is the minimum corner, 6 the maximum corner, 8 the minimum x face and 13 the
		// maximum z face.
		assertEquals(14, hs.size());
		assertBox((AABoxGeom) drag(hs.get(6), p(1, 2, 3), p(2, 3, 4)), p(0, 0, 0), p(2, 3, 4)); // max corner
		// The minimum corner cannot pass the maximum one. x = 5 stops at 1 and z = 9 stops at 3,
		// while y = -1 is taken as given.
		assertBox((AABoxGeom) drag(hs.get(0), p(0, 0, 0), p(5, -1, 9)), p(1, -1, 3), p(1, 2, 3)); // clamped
		// A face handle moves only its own axis, so x and y of the drag point are ignored and only
		// z = 4.5 is applied.
		assertBox((AABoxGeom) drag(hs.get(13), p(.5, 1, 3), p(9, 9, 4.5)), p(0, 0, 0), p(1, 2, 4.5)); // max z face
		assertBox((AABoxGeom) drag(hs.get(8), p(0, 1, 1), p(-1, 1, 1)), p(-1, 0, 0), p(1, 2, 3)); // min x face

		AARectangle r = AARectangle.construct(p(0, 0, 2), p(3, 4, 2), false);
		// The rectangle lies in the plane z = 2. Dragging to z = 3.5 moves the plane value alone.
		AARectangle moved = (AARectangle) drag(handles(r, "PlaneHandle").get(0), p(1, 1, 2), p(1, 1, 3.5));
		assertEquals(3.5, moved.d_planeVal, 1e-12);
		// Vertex handle 3 is the (3,4) corner, and moving it to (5,6) moves both maxima.
		moved = (AARectangle) drag(handles(r, "VertHandle").get(3), p(3, 4, 2), p(5, 6, 2));
		assertEquals(5, moved.d_maxx, 1e-12);
		assertEquals(6, moved.d_maxy, 1e-12);

		IPolygon tri = PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(0, 1, 0));
		IPolygon t2 = (IPolygon) drag(handles(tri, "VertHandle").get(1), p(1, 0, 0), p(2, 0, 0));
		assertEquals(p(2, 0, 0), t2.getPoint(0, 1));
		// The offset handle applies only the drag's component along the triangle's normal.
		// (5,5,-2) moves every vertex by -2 in z, so (0,1,0) becomes (0,1,-2).
		t2 = (IPolygon) drag(handles(tri, "OffsetHandle").get(0), p(.2, .2, 0), p(5, 5, -2));
		assertEquals(p(0, 1, -2), t2.getPoint(0, 2));

		ExtrudedPoly ep = new ExtrudedPoly(PolyUtil.newPoly(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 1, 0)), new Vector3d(0, 0, 2));
		List<IHandle> ext = handles(ep, "ExtrusionHandle");
		ExtrudedPoly e2 = (ExtrudedPoly) drag(ext.get(0), p(.5, .5, 2), p(.5, .5, 3));
		assertEquals(new Vector3d(0, 0, 3), e2.extrusion);
		// Raising the bottom by 0.5 shortens the extrusion from 2 to 1.5 and lifts the lowest z to
		// 0.5, which keeps the top at 2.
		e2 = (ExtrudedPoly) drag(ext.get(1), p(.5, .5, 0), p(.5, .5, .5)); // bottom: moves the base up
		assertEquals(new Vector3d(0, 0, 1.5), e2.extrusion);
		assertEquals(0.5, G.bounds(e2).getMinZ(), 1e-12);

		WallGeom w = new WallGeom(new LineSeg(p(0, 0, 0), p(4, 0, 0)), WallGeom.Alignment.LEFT, 0.2, 3);
		WallGeom w2 = (WallGeom) drag(handles(w, "HeightHandle").get(1), p(2, 0, 3), p(2, 0, 4));
		assertEquals(4, w2.height, 1e-12);
		// Dragging the thickness handle from y 0.2 to 0.5 gives a thickness of 0.5. The wall's far
		// side then sits at y = 0.5.
		w2 = (WallGeom) drag(handles(w, "ThicknessHandle").get(0), p(2, .2, 1), p(2, .5, 1));
		assertEquals(0.5, w2.thickness, 1e-12);
		assertEquals(0.5, G.bounds(w2).getMaxY(), 1e-12);
	}

	/** Dragging a top vertex of one piece of a wall on a composite curve keeps the other pieces */
	@Test
	void wallVertexHandleKeepsAllPieces() throws Exception {
		WallGeom w = new WallGeom(new PolyCurve(new LineSeg(p(0, 0, 0), p(4, 0, 0)), new LineSeg(p(4, 0, 0), p(4, 3, 0))),
				WallGeom.Alignment.LEFT, 0.2, 3);
		// The wanted handle is the one whose local point is the top end of the second piece, at
		// height 3 above (4,3,0).
		IHandle top = null;
		for (IHandle h : handles(w, "VertHandle"))
			if (((Point) h.getGeom().getLocalGeom()).loc.equals(p(4, 3, 3)))
				top = h;
		WallGeom w2 = (WallGeom) drag(top, p(4, 3, 3), p(4, 5, 3));
		assertEquals(2, ((PolyCurve) w2.refCurve).curves.length);
		// The reference curve follows the dragged vertex at floor level, (4,5,0). The first piece
		// stays, so x still starts at 0.
		assertEquals(p(4, 5, 0), ((ILinearCurve) ((PolyCurve) w2.refCurve).curves[1]).getVert(1));
		assertEquals(0, G.bounds(w2).getMinX(), 1e-12);
	}

	/** A flipped rectangle (normal -z) follows its plane handle */
	@Test
	void flippedRectangleFollowsThePlaneHandle() throws Exception {
		// Passing true gives the rectangle a -Z normal, yet dragging its plane handle up to z 5
		// still sets the plane value to 5.
		AARectangle r = AARectangle.construct(p(0, 0, 4), p(3, 4, 4), true);
		assertEquals(new Vector3d(0, 0, -1), r.getNormal(true));
		AARectangle moved = (AARectangle) drag(handles(r, "PlaneHandle").get(0), p(1, 1, 4), p(1, 1, 5));
		assertEquals(5, moved.d_planeVal, 1e-12);
	}

	/** A later modify() leaves what an earlier one returned unchanged */
	@Test
	void vertexHandlesKeepEarlierResults() throws Exception {
		IPolygon pent = PolyUtil.newPoly(p(0, 0, 1), p(4, 0, 1), p(5, 3, 1), p(2, 5, 1), p(-1, 3, 1));
		IHandle h = handles(pent, "VertHandle").get(3);
		h.begin(p(2, 5, 1), h.getConstraint(p(2, 5, 1)));
		// The second modify must not change the polygon the first one returned, so each modify has
		// to give independent geometry.
		IPolygon poly = (IPolygon) h.modify(p(2, 7, 1));
		h.modify(p(2, 6, 1));
		assertEquals(p(2, 7, 1), poly.getPoint(0, 3));

		// Vertex handles of a PolyLine are named "Handle". Index 1 is its middle vertex at (4,0).
		h = handles(new PolyLine(p(0, 0, 0), p(4, 0, 0), p(4, 3, 0)), "Handle").get(1);
		h.begin(p(4, 0, 0), null);
		ILinearCurve line = (ILinearCurve) h.modify(p(5, 0, 0));
		h.modify(p(6, 0, 0));
		assertEquals(p(5, 0, 0), line.getVert(1));

		// Handle 3 here is the far end of the second segment, at (4,3).
		h = handles(new PolyCurve(new LineSeg(p(0, 0, 0), p(4, 0, 0)), new LineSeg(p(4, 0, 0), p(4, 3, 0))), "Handle").get(3);
		h.begin(p(4, 3, 0), null);
		PolyCurve curve = (PolyCurve) h.modify(p(4, 5, 0));
		h.modify(p(4, 4, 0));
		assertEquals(p(4, 5, 0), ((ILinearCurve) curve.curves[1]).getVert(1));
	}
}
