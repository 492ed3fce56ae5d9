/*
 * Tests GeomUtil grouping, flattening, filtering and bounds, together with transform checks. A
 * nested group of a box, a segment and a point is exploded and filtered by primitive type numbers.
 * Its bounds are checked before and after rotation or translation, including an infinite plane.
 * Further checks cover axis-alignment detection, rotation extraction, combined degrees of freedom,
 * the EmptyGeom singleton after serialization, and drag handles that an anonymous proxy geometry
 * passes through from its base.
 */
package melvotra.geometry.objs;

import static melvotra.geometry.objs.G.p;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.vecmath.AxisAngle4d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Plane3d;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.picking.IIsectFilter;

class GeomUtilTest {

	@Test
	void geomUtil() throws Exception {
		AABoxGeom box = new AABoxGeom(new AABox(p(0, 0, 0), p(1, 2, 3)));
		LineSeg seg = new LineSeg(p(0, 0, 5), p(1, 0, 5));
		Point pt = new Point(p(-1, 0, 0));
		IGeom grp = GeomUtil.group(box, GeomUtil.group(seg, pt));
		assertTrue(grp instanceof GeomGroup);
		// In these checks the type numbers add like bits. 1 gives the box's 6 parts, 2 gives the
		// segment, 7 = 1|2|4 gives 6+1+1 = 8, and getNumPrims(6) = 2|4 counts the segment and the
		// point.
		assertEquals(6, GeomUtil.explodeToTypes(grp, 1).size());
		assertEquals(List.of(seg), GeomUtil.explodeToTypes(grp, 2));
		assertEquals(8, GeomUtil.explodeToTypes(grp, 7).size());
		// A single match is returned as itself, not wrapped in a group, and no match gives
		// EmptyGeom.INSTANCE. Grouping an empty list or one geometry follows the same rule.
		assertSame(seg, GeomUtil.filter(grp, 2));
		assertSame(EmptyGeom.INSTANCE, GeomUtil.filter(seg, 1));
		assertSame(EmptyGeom.INSTANCE, GeomUtil.group(new ArrayList<IGeom>()));
		assertSame(pt, GeomUtil.group(pt));
		assertEquals(List.of(box, seg, pt), GeomUtil.flatten(grp));
		assertEquals(6, grp.getNumPrims(1));
		assertEquals(2, grp.getNumPrims(6));
		AABox b = G.bounds(grp);
		// The minimum x comes from the point at -1 and the maximum z from the segment at 5, so the
		// bounds of the nested members are merged.
		assertEquals(p(-1, 0, 0), b.getMin());
		assertEquals(p(1, 2, 5), b.getMax());

		// A 90 degree turn about Z maps (x,y) to (-y,x). The box x 0..1, y 0..2 becomes x -2..0, y
		// 0..1, with z unchanged.
		b = GeomUtil.getTransformedBounds(G.rotZ(90), box, new AABox());
		assertTrue(b.getMin().epsilonEquals(p(-2, 0, 0), 1e-9) && b.getMax().epsilonEquals(p(0, 1, 3), 1e-9));
		// The plane z = 1 moved up by 3 gives z = 4. Its unbounded sides must stay ±infinity and
		// not become NaN.
		b = GeomUtil.getTransformedBounds(new TransformInfo(TransformUtil.translate(0, 0, 3)),
				new PlanarSurface(new Plane3d(new Vector3d(0, 0, 1), p(0, 0, 1))), new AABox());
		double inf = Double.POSITIVE_INFINITY; // infinite sides stay infinite, no NaN
		assertEquals(p(-inf, -inf, 4), b.getMin());
		assertEquals(p(inf, inf, 4), b.getMax());
		assertTrue(GeomUtil.isAxisAlignedTransform(G.rotZ(90)));
		assertTrue(GeomUtil.isAxisAlignedTransform(G.rotZ(180)));
		assertFalse(GeomUtil.isAxisAlignedTransform(G.rotZ(30)));
		AxisAngle4d rot = GeomUtil.getRotation(G.rotZ(90).getMatrix());
		assertEquals(Math.PI / 2, rot.angle, 1e-6);
		assertEquals(1, rot.z, 1e-6);
		// The combined constraint accepts a 90 degree turn but rejects 45 degrees. A set made only
		// of FREE collapses back to the FREE instance itself.
		IDOF both = GeomUtil.groupDOFs(Set.of(IDOF.FREE, IDOF.ALIGNED));
		assertTrue(both.accept(G.rotZ(90)));
		assertFalse(both.accept(G.rotZ(45)));
		assertSame(IDOF.FREE, GeomUtil.groupDOFs(List.of(IDOF.FREE, IDOF.FREE)));

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(EmptyGeom.INSTANCE);
		}
		// Reading back must give the same instance, so assertSame checks against
		// EmptyGeom.INSTANCE still hold after deserialization.
		assertSame(EmptyGeom.INSTANCE, new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject());
	}

	/** An exact 0 on the diagonal is not enough to be axis aligned */
	@Test
	void exactZeroDiagonalIsChecked() {
		double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		Matrix4d rotZ90 = new Matrix4d(0, -1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1);
		Matrix4d rotX30 = new Matrix4d(1, 0, 0, 0, 0, c, -s, 0, 0, s, c, 0, 0, 0, 0, 1);
		assertTrue(GeomUtil.isAxisAlignedTransform(rotZ90));
		// mul sets rotX30 = rotX30 * rotZ90, whose rows are (0,-1,0), (c,0,-s) and (s,0,c). Two
		// diagonal entries are exactly 0, but c and s off the diagonal make it a tilted rotation.
		rotX30.mul(rotZ90);
		assertFalse(GeomUtil.isAxisAlignedTransform(rotX30));
		assertFalse(IDOF.ALIGNED.accept(new TransformInfo(new MatrixXform(rotX30))));
		// A tilted transform cannot keep a box axis-aligned, so the box comes back as a Mesh.
		assertTrue(new AABoxGeom(new AABox(p(0, 0, 0), p(1, 1, 1))).transform(new TransformInfo(new MatrixXform(rotX30))) instanceof Mesh);
	}

	/** One proxy handle per base handle, each returning the proxy */
	@Test
	void proxyHandlesWrapBase() throws Exception {
		// Each replacement proxy sends its own replace back to the outer one. The proxy built by a
		// drag can therefore be replaced again in the same way. pickBox is left empty because no
		// picking is done here.
		AProxyGeom proxy = new AProxyGeom(new Point(p(0, 0, 0))) {
			protected AProxyGeom replace(IGeom geom) {
				AProxyGeom self = this;
				return new AProxyGeom(geom) {
					protected AProxyGeom replace(IGeom g) {
						return self.replace(g);
					}

					public void pickBox(Object d, IIsectFilter f, ConvexHull h, IBoxCollector c) {
					}
				};
			}

			public void pickBox(Object d, IIsectFilter f, ConvexHull h, IBoxCollector c) {
			}
		};
		List<IHandle> hs = new ArrayList<>(proxy.generateManipHandles());
		assertEquals(1, hs.size());
		hs.get(0).begin(p(0, 0, 0), null);
		AProxyGeom moved = (AProxyGeom) hs.get(0).modify(p(1, 2, 3));
		// The returned proxy wraps a base point moved from the origin to the drag position.
		assertEquals(p(1, 2, 3), ((Point) moved.getBase()).loc);
	}
}
