/*
 * Tests Mesh construction from vertex and index arrays for triangles, line segments, points and
 * quads. It checks primitive counts by type, explode and closed-surface detection, and merging two
 * meshes that share vertices. It also checks converting quads to triangles while keeping flags,
 * and turning per-primitive element indices from quads into their triangles.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.objs.Mesh.ClosedTest;
import melvotra.geometry.objs.elem.ElementMesh;

class MeshTest {
	private static final Point3d[] TETRA = { p(0, 0, 0), p(1, 0, 0), p(0, 1, 0), p(0, 0, 1) };

	@Test
	void meshes() {
		// Twelve indices make four triangles, which are counted under type 1, while type 6 counts
		// none.
		Mesh tet = new Mesh(TETRA, new int[] { 0, 2, 1, 0, 1, 3, 1, 2, 3, 0, 3, 2 }, Mesh.PT_TRIANGLES);
		assertEquals(4, tet.getNumPrims(1));
		assertEquals(0, tet.getNumPrims(6));
		List<IGeom> prims = new ArrayList<>();
		tet.explode(prims);
		assertEquals(4, prims.size());
		assertTrue(prims.get(0) instanceof Triangle);
		Mesh lines = new Mesh(TETRA, new int[] { 0, 1, 1, 2 }, Mesh.PT_LINESEGS);
		assertEquals(2, lines.getNumPrims(2));
		// Primitive 1 uses indices 2 and 3, which are vertices 1 and 2.
		assertEquals(new LineSeg(TETRA[1], TETRA[2]), lines.getPrimitive(1));
		assertEquals(3, new Mesh(TETRA, new int[] { 0, 1, 3 }, Mesh.PT_POINTS).getNumPrims(4));

		// testClosed returns a pair: v1 is the status and v2 holds extra data. For the open mesh,
		// v2 holds two points.
		assertEquals(ClosedTest.CLOSED, tet.testClosed().v1);
		// Dropping the face 0,3,2 leaves three edges used by only one triangle.
		Mesh open = new Mesh(TETRA, new int[] { 0, 2, 1, 0, 1, 3, 1, 2, 3 }, Mesh.PT_TRIANGLES);
		assertEquals(ClosedTest.EDGE_OPEN, open.testClosed().v1);
		assertEquals(2, ((Point3d[]) open.testClosed().v2).length);
		assertEquals(ClosedTest.ONE_FACE, new Mesh(TETRA, new int[] { 0, 1, 2 }, Mesh.PT_TRIANGLES).testClosed().v1);
		assertEquals(ClosedTest.WRONG_TYPE, lines.testClosed().v1);

		Mesh a = new Mesh(new Point3d[] { p(0, 0, 0), p(1, 0, 0), p(0, 1, 0) }, new int[] { 0, 1, 2 }, Mesh.PT_TRIANGLES);
		Mesh b = new Mesh(new Point3d[] { p(1, 0, 0), p(0, 1, 0), p(1, 1, 0) }, new int[] { 0, 2, 1 }, Mesh.PT_TRIANGLES);
		// The two shared corners are welded, so 3 + 3 vertices become 4. b's indices (0,2,1) map
		// to (1,3,2).
		Mesh ab = Mesh.merge(a, b);
		assertEquals(4, ab.vertices.length);
		assertArrayEquals(new int[] { 0, 1, 2, 1, 3, 2 }, ab.indices);

		// quad 0 is not planar (split in two), quad 1 has a repeated corner (one triangle)
		Mesh quads = new Mesh(new Point3d[] { p(0, 0, 0), p(1, 0, 0), p(1, 1, 1), p(0, 1, 0), p(2, 0, 0), p(3, 0, 0), p(3, 1, 0) },
				new int[] { 0, 1, 2, 3, 4, 5, 6, 6 }, Mesh.PT_QUADS, Mesh.FLAG_SOLID);
		// Quad 0 becomes the triangles 0,1,2 and 0,2,3. Quad 1 repeats 6 and becomes the single
		// triangle 4,5,6. FLAG_SOLID is carried over.
		Mesh fixed = quads.fix();
		assertEquals(Mesh.PT_TRIANGLES, fixed.primtype);
		assertArrayEquals(new int[] { 0, 1, 2, 0, 2, 3, 4, 5, 6 }, fixed.indices);
		assertTrue(fixed.testFlag(Mesh.FLAG_SOLID));
		// A mesh needing no change comes back as the same object, and so does toSolid on a mesh
		// already marked solid.
		assertSame(tet, tet.fix());
		assertFalse(quads.toShell().testFlag(Mesh.FLAG_SOLID));
		assertSame(quads, quads.toSolid());
		assertTrue(tet.toSolid().testFlag(Mesh.FLAG_SOLID));
	}

	/** A quad with two repeated pairs is counted once, and PER_PRIM elements are mapped */
	@Test
	void fixerCountsEachQuadOnceAndMapsPerPrim() {
		Mesh quads = new Mesh(new Point3d[] { p(0, 0, 0), p(1, 0, 0), p(1, 1, 1), p(0, 1, 0), p(2, 0, 0), p(3, 1, 0) },
				new int[] { 0, 1, 2, 3, 4, 4, 5, 5 }, Mesh.PT_QUADS);
		Mesh.Fixer fixer = quads.getFixes();
		// Quad 1 (4,4,5,5) gives the single triangle 4,5,5, taken only once.
		assertArrayEquals(new int[] { 0, 1, 2, 0, 2, 3, 4, 5, 5 }, quads.fix().indices);
		ElementMesh<String> perPrim = fixer.fixVertElements(
				new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, List.of("split", "merged"), new int[] { 1, 0 }, 4));
		// Quad 0 turns into two triangles that both take its element 1, and quad 1 keeps element
		// 0, giving {1,1,0}.
		assertArrayEquals(new int[] { 1, 1, 0 }, perPrim.indices);
		perPrim = fixer.fixVertElements(new ElementMesh<>(ElementMesh.Mapping.PER_PRIM, List.of("x"), new int[0], 4));
		// With an empty element index array and the single element "x", the expected indices are
		// {0,0,1}.
		assertArrayEquals(new int[] { 0, 0, 1 }, perPrim.indices);
	}
}
