/*
 * Tests line segments, polylines, composite curves, a closed linear curve's drag handles and
 * Catmull-Rom paths built by GeomUtil. Each curve is checked for parameters, evaluation, tangents,
 * trimming, projection, reversal and tessellation into segment meshes. Composite curves are
 * checked to weld their shared joints and to project onto the correct piece. Catmull-Rom pieces
 * must pass through the input points, wrapping to the start when closed.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.manip.IHandle;

class CurvesTest {

	@Test
	void curvesAndPoints() throws Exception {
		LineSeg s = new LineSeg(p(0, 0, 0), p(4, 0, 0));
		// The point projects to x = 1 on a segment of length 4, so t = 1/4. The off-line y is
		// ignored.
		assertEquals(0.25, s.getT(p(1, 3, 0)), 1e-12);
		assertEquals(p(2, 0, 0), s.get(0.5));
		// Asking for the NEGATIVE orientation at t=0 turns the tangent around to -X.
		assertEquals(new Vector3d(-1, 0, 0), s.getTangent(0, ICurve.Orient.NEGATIVE, true));
		assertEquals(new LineSeg(p(1, 0, 0), p(3, 0, 0)), s.trim(0.25, 0.75));
		// (9,1) projects beyond the end, so the result is clamped to the endpoint (4,0,0).
		assertEquals(p(4, 0, 0), s.project(p(9, 1, 0), 0));
		assertEquals(s, new LineSeg(p(0, 0, 0), p(4, 0, 0)));
		// Reversing swaps the endpoints, and equality takes direction into account.
		assertNotEquals(s, s.reverse());

		PolyLine pl = new PolyLine(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0));
		assertEquals(2, pl.getSegments(0).getNumPrims(2));
		// The nearest point to (2,0.5) lies on the second leg x = 1, at (1,0.5).
		assertEquals(p(1, 0.5, 0), pl.project(p(2, 0.5, 0), 0));
		assertEquals(p(1, 1, 0), pl.reverse().getVert(0));
		PolyCurve pc = new PolyCurve(pl, new LineSeg(p(1, 1, 0), p(0, 1, 0)));
		Mesh segs = pc.getSegments(0);
		// Two polyline pieces plus one line give 3 segments. The 4 vertices rather than 6 show
		// that the shared endpoints are merged.
		assertEquals(3, segs.getNumPrims(2));
		assertEquals(4, segs.vertices.length); // shared joint welded
		assertEquals(p(0.5, 1, 0), pc.project(p(0.5, 1.5, 0), 0));
		assertEquals(p(0, 1, 0), ((LineSeg) pc.reverse().curves[0]).p1);

		// dragging the first vertex of a closed curve moves the last one with it
		ClosedLinearCurve sq = new ClosedLinearCurve(new PolyLine(p(0, 0, 0), p(1, 0, 0), p(1, 1, 0), p(0, 0, 0)));
		List<? extends IHandle> hs = new ArrayList<>(sq.generateManipHandles());
		// The closing vertex repeats vertex 0, so four stored vertices give three handles.
		assertEquals(3, hs.size());
		hs.get(0).begin(p(0, 0, 0), null);
		ClosedLinearCurve moved = (ClosedLinearCurve) hs.get(0).modify(p(-1, 0, 0));
		assertEquals(p(-1, 0, 0), moved.getVert(0));
		assertEquals(p(-1, 0, 0), moved.getVert(3));
		assertTrue(moved.isClosed());

		List<Point3d> pts = Arrays.asList(p(0, 0, 0), p(1, 0, 0), p(2, 1, 0), p(4, 1, 0));
		// Four points give 3 pieces when open and 4 when closed. The closed case adds the piece
		// from the last point back to the first.
		PolyCurve open = (PolyCurve) GeomUtil.generatePathCatmullRom(pts, false, CatmullRomSpline.Type.UNIFORM);
		PolyCurve closed = (PolyCurve) GeomUtil.generatePathCatmullRom(pts, true, CatmullRomSpline.Type.CENTRIPETAL);
		assertEquals(3, open.curves.length);
		assertEquals(4, closed.curves.length);
		for (int i = 0; i < 4; i++) {
			CatmullRomSpline c = (CatmullRomSpline) closed.curves[i];
			assertEquals(pts.get(i), c.get(0));
			assertTrue(c.get(1).epsilonEquals(pts.get((i + 1) % 4), 1e-12));
		}
		// uniform segment 1: 0.5*(2P1 + (P2-P0)/2 + (2P0-5P1+4P2-P3)/4 + (-P0+3P1-3P2+P3)/8)
		assertTrue(((CatmullRomSpline) open.curves[1]).get(0.5).epsilonEquals(p(1.4375, 0.5, 0), 1e-12));
		Mesh path = open.getSegments(1e-3);
		// Tessellation keeps the exact first and last input points at both ends of the vertex
		// array.
		assertEquals(p(0, 0, 0), path.vertices[0]);
		assertEquals(p(4, 1, 0), path.vertices[path.vertices.length - 1]);
		assertTrue(path.getNumPrims(2) > open.getSegments(0.1).getNumPrims(2)); // finer tolerance, more pieces
	}
}
