/*
 * Runs GeomPicker on a small fixed scene seen from above. The scene holds a point at the origin, a
 * point at z=8, and a triangle at z=5 between the viewer and the lower point. TopCam supplies a
 * fixed projection and view direction. Obj hands picking to a geometry node and reports itself as
 * the hit. Scene acts as pick root, session and config at once, with no clipping and with every
 * object occluding. The tests cover point and box picks, occlusion filtering and occluder
 * distances.
 */
package melvotra.scene3d.picking;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Ray3d;
import melvotra.geometry.Util3D;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.nativebuffered.OrthoCamera;
import melvotra.scene3d.nativebuffered.View;
import melvotra.scene3d.picking.GeomPicker.Mode;
import melvotra.util.CancelledException;
import melvotra.util.TaskProgress;

class GeomPickerTest {
    static final Vector3d DOWN = new Vector3d(0, 0, -1);

    /** Looks down -z: 10 px per unit, world (0,0) at pixel (100,100), depth 0 at z=20 and 1 at z=-20. */
    static class TopCam extends OrthoCamera {
        /**
         * The last column holds the offsets, so world (0.3, 0, 8) lands at screen (103, 100) with
         * depth 0.5 - 8/40 = 0.3.
         */
        final Matrix4d ws = new Matrix4d(10, 0, 0, 100, 0, 10, 0, 100, 0, 0, -1.0 / 40, 0.5, 0, 0, 0, 1);
        final Matrix4d sw = new Matrix4d();

        TopCam() {
            super(new InvokeNatively());
            sw.invert(ws);
        }
        @Override
        public Matrix4d getMatrix(int id) {
            // Any id other than the world-to-screen one gets the inverse, and each call returns a
            // new matrix.
            return new Matrix4d(id == MAT_WORLD_TO_SCREEN ? ws : sw);
        }
        @Override
        protected Point3d worldToScreen(Point3d p) {
            return Util3D.xform(ws, p);
        }
        @Override
        protected Point3d screenToWorld(Point3d p) {
            return Util3D.xform(sw, p);
        }
        @Override
        public Function<Point3d, Vector3d> getViewVectorFunction() {
            return p -> DOWN;
        }
    }

    /** A scene object over a node; the pickable itself is what gets picked. */
    static class Obj implements IPickable {
        final IGeomNode node;

        Obj(IGeom g) {
            node = GeomNodeUtil.newNode(g);
        }
        @Override
        public void pickPoints(IIsectCollector c, IIsectFilter f, Point3d a, Point3d b, Vector3d dir, ITest<AABox> t) {
            // Hits carry this Obj as their object and carry default primitive props, so results
            // name the Obj rather than the node.
            node.pickPoints(IPickable.convertCollector(c, DEF_PROPS), f, this, a, b, dir, t);
        }
        @Override
        public void pickBox(IBoxCollector c, IIsectFilter f, ConvexHull hull) {
            try {
                node.pickBox(this, f, hull, IPickable.convertCollector(c, DEF_PROPS));
            } catch (CancelledException e) { /* object done */ }
        }
        @Override
        public void getAll(Consumer<Object> sink, IIsectFilter f) {
            sink.accept(this);
        }
    }

    /** One display, no clipping; every object occludes and can be occluded. */
    static class Scene implements IPickRoot, IPickSession, IPickConfig {
        final List<Obj> objs;

        Scene(Obj... objs) {
            this.objs = List.of(objs);
        }
        public IPickSession beginPicking() {
            return this;
        }
        public IPickConfig[] getPickConfigs() {
            return new IPickConfig[] { this };
        }
        public ConvexHull getClippingRegion() {
            return new ConvexHull();
        }
        public void find(IPickConfig c, ITest<AABox> test, IResult<? super IPickable> r) {
            for (Obj o : objs) {
                // Only objects whose bounding box gets a positive result are marked, and each is
                // marked with that containment.
                Containment k = test.test(o.node.getBoundingBox(new AABox()));
                if (k.positive)
                    r.mark(o, k);
            }
        }
        /**
         * Objects are ordered by list position: under, then above, then f. An object not in the
         * list has index -1 and sorts first.
         */
        public int compare(Object a, Object b) {
            return objs.indexOf(a) - objs.indexOf(b);
        }
        public boolean isOcclusionSource(Object o) {
            return true;
        }
        public boolean isOcclusionTarget(Object o) {
            return true;
        }
        public boolean isWireframe(IPickConfig c, Object o) {
            return false;
        }
        public boolean isVisible(IPickConfig c, Object o) {
            return true;
        }
        public void pickBox(IPickable o, IBoxCollector c, IIsectFilter f, ConvexHull h) {
            if (f.acceptPickObject(o))
                o.pickBox(c, f, h);
        }
        public void pickPoints(IPickable o, IIsectCollector c, IIsectFilter f, Point3d a, Point3d b, Vector3d d,
                ITest<AABox> t) {
            if (f.acceptPickObject(o))
                o.pickPoints(c, f, a, b, d, t);
        }
    }

    final Triangle face = new Triangle(new Point3d(-1, -1, 5), new Point3d(3, -1, 5), new Point3d(-1, 3, 5));
    final Obj under = new Obj(new Point(new Point3d(0, 0, 0))), above = new Obj(new Point(new Point3d(0.3, 0, 8))),
            f = new Obj(face);
    final GeomPicker picker = new GeomPicker(new Scene(under, above, f), new View(new TopCam()));
    final Point2d sc = new Point2d(100, 100);

    static List<Object> objs(Collection<IsectInfo> hits) {
        return hits.stream().map(h -> h.obj).toList();
    }

    @Test
    void screenPicking() {
        // vertices before faces, nearer on screen first; the point under the face is occluded
        assertEquals(List.of(above, f), objs(picker.pick(new TaskProgress(), Mode.SNAP, sc, 5)));
        // With occlusion on, a 5-pixel snap at (100,100) finds above at 3 px and the face. under,
        // at 0 px, is hidden behind the face at z=5. With occlusion off, under returns and comes
        // first because it is nearest on screen.
        picker.setOcclusionFilteringEnabled(false);
        Collection<IsectInfo> all = picker.pick(new TaskProgress(), Mode.PICK, sc, 5);
        assertEquals(List.of(under, above, f), objs(all));
        assertEquals(List.of(GeomType.VERTEX, GeomType.VERTEX, GeomType.FACE),
                all.stream().map(h -> h.searchType).toList());
        // a faces-only filter makes it a plain ray pick
        assertEquals(List.of(f), objs(picker.pick(new TaskProgress(), Mode.SNAP, sc, 5, new DefaultFilter(GeomType.FACE))));

        // The box spans world -0.5 to 0.5 in x and y, which holds both points and overlaps the
        // triangle.
        assertEquals(List.of(under, above, f), picker.pickBox(new Point2d(95, 95), new Point2d(105, 105)));
        // This box is world x 2.2 to 2.8 and y -0.3 to 0.3. The triangle's edge x+y=2 crosses it,
        // but neither point lies inside.
        assertEquals(List.of(f), picker.pickBox(new Point2d(122, 97), new Point2d(128, 103)));

        assertSame(f, picker.findOccluder(new TaskProgress(), new Point3d(0, 0, 0)).obj);
        // The face lies 5 units above the origin, so the squared distance is 5*5=25. Nothing lies
        // above the point at z=8, which gives NaN.
        assertEquals(25, picker.findOccluderDistSq(new Point3d(0, 0, 0)), 1e-9);
        assertTrue(Double.isNaN(picker.findOccluderDistSq(new Point3d(0.3, 0, 8))));

        // The second value is compared first and the first breaks ties: (9,1) precedes (1,2), and
        // (1,2) precedes (2,2).
        assertTrue(new RayPointProx(9, 1).compareTo(new RayPointProx(1, 2)) < 0);
        assertTrue(new RayPointProx(1, 2).compareTo(new RayPointProx(2, 2)) < 0);
    }

    @Test
    void occluderDistanceIsToTheFaceHit() {
        Ray3d sight = new Ray3d(new Point3d(0, 0, 20), new Point3d(0, 0, 0));
        // 25 is 5 squared, measured from the origin to the hit at z=5. Measured from the eye at
        // z=20 it would be 225.
        assertEquals(25, picker.findOccluderDistSq(new TaskProgress(), sight, face, IPrimProps.DEF, sight, p -> DOWN),
                1e-9);
        Ray3d miss = new Ray3d(new Point3d(5, 5, 20), new Point3d(5, 5, 0));
        // At (5,5), x+y=10, which is outside the triangle, so the ray misses.
        assertTrue(Double.isNaN(picker.findOccluderDistSq(new TaskProgress(), miss, face, IPrimProps.DEF, miss, p -> DOWN)));
        // a face turned away from the viewer does not occlude when its props say so
        IPrimProps cull = new IPrimProps.GenericProps(null, null, 1, 0, 1, 2);
        // The original vertex order gives the normal (4,0,0)×(0,4,0), along +z toward the eye.
        // Flipping the face turns the normal to -z.
        assertTrue(Double.isNaN(picker.findOccluderDistSq(new TaskProgress(), sight, face.flipOrient(), cull, sight,
                p -> DOWN)));
        assertEquals(25, picker.findOccluderDistSq(new TaskProgress(), sight, face, cull, sight, p -> DOWN), 1e-9);
    }
}
