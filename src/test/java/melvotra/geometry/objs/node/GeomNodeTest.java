/*
 * Tests scene-graph nodes that combine geometry with a local transform and per-primitive elements.
 * Nodes come from GeomNodeUtil.newNode. An edit that changes nothing must return the very same
 * node, and the assertSame checks depend on this. Picking, find and getAll walk the tree, number
 * primitives in pre-order across nodes and report world coordinates. flatten merges the tree into
 * one leaf that must keep each node's transform, orientation and primitive offsets. The helpers
 * pickTree and elemTree fix the layouts on which the numbered expectations rely.
 */
package melvotra.geometry.objs.node;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import org.junit.jupiter.api.Test;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.EmptyGeom;
import melvotra.geometry.objs.IBoxCollector;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.Point;
import melvotra.geometry.objs.TransformInfo;
import melvotra.geometry.objs.Triangle;
import melvotra.geometry.objs.elem.Elements;
import melvotra.geometry.objs.elem.Elements.Orient;
import melvotra.geometry.objs.elem.IElemSource;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.geometry.search.Containment;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.IPropertySet;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

class GeomNodeTest {
    /**
     * An orientation source that answers CW for any primitive index, used to flip a node's facing.
     */
    static final IElemSource<Orient> CW = p -> Orient.CW;
    /**
     * The exact key of the UV channel that the UV tests compare against.
     */
    static final String UV0 = "teciuv0x193fa";

    /**
     * A right triangle with legs of length 1 in the plane at height z. Without elements its normal
     * is +z, as the unflipped child in the pick test shows.
     */
    static Triangle tri(double z) {
        return new Triangle(new Point3d(0, 0, z), new Point3d(1, 0, z), new Point3d(0, 1, z));
    }

    static IPropertySet cw() {
        // Builds an element set that differs from Elements.NONE only in having CW orientation, and
        // finalizes it before it is attached to a node.
        IPropertySet e = Elements.copyOf(Elements.NONE);
        e.set(Elements.ORIENT, CW);
        return Elements.finalizeElements(e);
    }

    /** root(+10x, tri z0, CW) { tri z1, (+2z) tri z0 CW }: prims 0, 1, 2. */
    static IGeomNode pickTree() {
        // b is a triangle lifted by 2 and flipped by its own CW. Under the root's +10 x shift its
        // world hit lies at z = 2.
        IGeomNode b = GeomNodeUtil.newNode(TransformUtil.translate(0, 0, 2), tri(0), cw());
        return GeomNodeUtil.newNode(TransformUtil.translate(10, 0, 0), tri(0), cw(),
                List.of(GeomNodeUtil.newNode(tri(1)), b));
    }

    /** root { A tri, G(+5y) tri { B tri } }: prims 0, 1, 2 in pre-order. */
    static IGeomNode elemTree() {
        // G is shifted 5 along y and holds its own triangle, and its child B sits under that
        // shift.
        IGeomNode g = GeomNodeUtil.newNode(TransformUtil.translate(0, 5, 0), tri(1), Elements.NONE,
                List.of(GeomNodeUtil.newNode(tri(2))));
        return GeomNodeUtil.newNode(List.of(GeomNodeUtil.newNode(tri(0)), g));
    }

    @Test
    void buildAndEditNodes() {
        // Wrapping the empty geometry returns the shared empty node itself.
        assertSame(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.newNode(EmptyGeom.INSTANCE));
        GeomNodeLeaf<?, Point> leaf = GeomNodeUtil.newNode(new Point(new Point3d(1, 2, 3)));
        assertTrue(leaf.isLeaf());
        GeomNodeGroup<?> group = GeomNodeUtil.newNode(List.of(leaf, GeomNodeUtil.EMPTY_NODE));
        assertEquals(2, group.getChildren().size());

        // Each edit below applies a value the node already has, so each returns the same instance.
        assertSame(leaf, leaf.transform(TransformUtil.IDENTITY));
        assertSame(leaf, leaf.applyLocalGeom(leaf.getLocalGeom()));
        assertSame(leaf, leaf.applyLocalTransform(leaf.getLocalTransform()));
        assertSame(leaf, leaf.applyLocalElements(leaf.getLocalElements()));
        assertSame(group, group.modify(g -> g, e -> e));
        assertSame(leaf, leaf.prune());

        ITransform t = TransformUtil.translate(1, 0, 0);
        // Transforming a leaf sets its local transform but keeps the same geometry object instead
        // of moving its points.
        IGeomNode moved = leaf.transform(t);
        assertInstanceOf(GeomNodeLeaf.class, moved);
        assertEquals(t.toMatrix(false), moved.getLocalTransform().toMatrix(false));
        assertSame(leaf.getLocalGeom(), moved.getLocalGeom());
        // Orientation is read through the node's elements; the leaf without any gives the default
        // value.
        IGeomNode cwLeaf = leaf.applyLocalElements(cw());
        assertSame(CW, cwLeaf.getElements(Elements.ORIENT));
        assertSame(Elements.ORIENT.defVal, leaf.getElements(Elements.ORIENT));

        // the empty child is dropped; a group left with one child and no geometry becomes that child
        IGeomNode pruned = group.transform(t).prune();
        assertInstanceOf(GeomNodeLeaf.class, pruned);
        assertEquals(t.toMatrix(false), pruned.getLocalTransform().toMatrix(false));
        // modify maps the Point to a triangle. The group stays a group because it still has two
        // children.
        IGeomNode modified = group.modify(g -> g instanceof Point ? tri(0) : g, e -> e);
        assertInstanceOf(GeomNodeGroup.class, modified);
        assertInstanceOf(Triangle.class, modified.getChildren().iterator().next().getLocalGeom());
        // A group whose only child is empty prunes all the way down to the shared empty node.
        assertSame(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.newNode(List.of(GeomNodeUtil.EMPTY_NODE)).prune());
    }

    @Test
    void boundsFlattenAndIteration() {
        IGeomNode p1 = GeomNodeUtil.newNode(new Point(new Point3d(1, 2, 3)));
        IGeomNode p0 = GeomNodeUtil.newNode(new Point(new Point3d(0, 0, 0)));
        // Points at (1, 2, 3) and (0, 0, 0), moved 10 along x, give bounds from (10, 0, 0) to (11,
        // 2, 3).
        IGeomNode group = GeomNodeUtil.newNode(TransformUtil.translate(10, 0, 0), List.of(p1, p0));
        AABox box = group.getBoundingBox(new AABox());
        assertEquals(new Point3d(10, 0, 0), box.getMin());
        assertEquals(new Point3d(11, 2, 3), box.getMax());

        // flatten bakes the transform into the geometry, so the leaf's transform is identity and
        // its own bounds match the tree's.
        IGeomNode flat = group.flatten();
        assertTrue(flat.isLeaf());
        assertTrue(flat.getLocalTransform().isIdentity());
        AABox flatBox = flat.getLocalGeom().getBoundingBox(new AABox());
        assertEquals(box.getMin(), flatBox.getMin());
        assertEquals(box.getMax(), flatBox.getMax());

        // quickFlatten lists the group's own geometry first, here the empty geometry, and then
        // each child's, each paired with its accumulated transform. m03 is the x translation of
        // 10.
        List<Pair<TransformInfo, IGeom>> quick = group.quickFlatten();
        assertEquals(List.of(EmptyGeom.INSTANCE, p1.getLocalGeom(), p0.getLocalGeom()),
                quick.stream().map(p -> p.v2).toList());
        assertEquals(10, quick.get(1).v1.getMatrix().m03);

        IGeomNode tree = elemTree();
        List<IGeomNode> order = new ArrayList<>();
        // flatIterator visits nodes in pre-order: the root, then A, then G, then G's child B.
        tree.flatIterator().forEachRemaining(order::add);
        Iterator<? extends IGeomNode> top = tree.getChildren().iterator();
        IGeomNode a = top.next(), g = top.next();
        assertEquals(List.of(tree, a, g, g.getChildren().iterator().next()), order);
    }

    /** Face hits (point, normal) by prim of a ray down z through (x, y). */
    static Map<Integer, Pair<Point3d, Vector3d>> ray(IGeomNode n, double x, double y) {
        // The TreeMap keeps hits sorted by primitive index, so keySet lists them in order.
        Map<Integer, Pair<Point3d, Vector3d>> hits = new TreeMap<>();
        n.pickPoints(new IIsectCollector() {
            @Override
            public void addFace(Object o, Point3d pt, int prim, Supplier<IFace> face, Supplier<Vector3d> normal) {
                // Only face hits are kept, and the normal supplier is resolved at the moment of
                // the hit.
                hits.put(prim, new Pair<>(pt, normal.get()));
            }
            @Override
            public void addNonFace(Object o, Point3d pt, GeomType type) {}
            @Override
            public void addInfinite(Object o, Point3d pt, GeomType type, IPrimitive prim) {}
            @Override
            public TaskProgress getProgress() {
                return new TaskProgress();
            }
        }, new DefaultFilter(GeomType.FACE), null, new Point3d(x, y, 10), new Point3d(x, y, -10),
                new Vector3d(0, 0, -1), b -> Containment.INTERSECTS);
        return hits;
    }

    @Test
    void pickThroughTheTree() throws Exception {
        IGeomNode root = pickTree();
        // After the +10 x shift, (10.2, 0.2) lies inside each triangle, since 0.2 + 0.2 < 1.
        Map<Integer, Pair<Point3d, Vector3d>> rayHits = ray(root, 10.2, 0.2);
        // world points; the root's CW flips only its own face, the child's CW only the child's
        assertEquals(List.of(0, 1, 2), new ArrayList<>(rayHits.keySet()));
        // Prim 0 is the root's own triangle at z 0, flipped to -z. Prim 1 is the plain child at z
        // 1, facing +z. Prim 2 is b, lifted to z 2 and flipped by its own CW.
        double[] zs = { 0, 1, 2 }, nz = { -1, 1, -1 };
        for (int i = 0; i < 3; i++) {
            assertTrue(new Point3d(10.2, 0.2, zs[i]).epsilonEquals(rayHits.get(i).v1, 1e-9));
            assertEquals(new Vector3d(0, 0, nz[i]), rayHits.get(i).v2);
        }

        Map<Integer, Vector3d> boxHits = new TreeMap<>();
        // Picking with an empty ConvexHull must report the same three faces, with normals equal to
        // the ray picks' normals.
        root.pickBox(null, new DefaultFilter(GeomType.FACE), new ConvexHull(), new IBoxCollector() {
            @Override
            public void addNonFace(Object o) {}
            @Override
            public void addFace(Object o, int prim, Supplier<Pair<Point3d, Vector3d>> pn) {
                boxHits.put(prim, pn.get().v2);
            }
        });
        assertEquals(Map.of(0, rayHits.get(0).v2, 1, rayHits.get(1).v2, 2, rayHits.get(2).v2), boxHits);

        List<Point3d> found = new ArrayList<>(), all = new ArrayList<>();
        // Each triangle's p1 comes out in world coordinates, (10, 0, z) for z of 0, 1 and 2, in
        // prim order, and find and getAll agree.
        root.find(b -> Containment.INTERSECTS, (p, c) -> found.add(((Triangle) p).p1));
        root.getAll((p, c) -> all.add(((Triangle) p).p1));
        assertEquals(List.of(new Point3d(10, 0, 0), new Point3d(10, 0, 1), new Point3d(10, 0, 2)), found);
        assertEquals(found, all);
    }

    @Test
    void perPrimitiveElements() {
        IGeomNode tree = elemTree();
        List<Integer> offsets = new ArrayList<>();
        // The function runs once per node that holds geometry, receiving that node's first
        // primitive offset. Returning src unchanged leaves the same tree. The elemTree root has no
        // geometry, so the offsets are 0, 1 and 2 for A, G and B.
        assertSame(tree, tree.applyElements(Elements.ORIENT, (off, src) -> {
            offsets.add(off);
            return src;
        }));
        assertEquals(List.of(0, 1, 2), offsets);

        // Offset 1 is G, and only G changes. A is shared with the old tree, and B keeps the
        // default.
        IGeomNode edited = tree.applyElements(Elements.ORIENT, (off, src) -> off == 1 ? CW : src);
        Iterator<? extends IGeomNode> oldKids = tree.getChildren().iterator(), kids = edited.getChildren().iterator();
        assertSame(oldKids.next(), kids.next());
        IGeomNode g = kids.next();
        assertSame(CW, g.getElements(Elements.ORIENT));
        assertSame(Elements.ORIENT.defVal, g.getChildren().iterator().next().getElements(Elements.ORIENT));

        IElemSource<Point2d> uv = p -> new Point2d(p, 0);
        // Each node with geometry gets the channel UV0 holding uv, and the root gets an empty UV
        // map.
        IGeomNode withUV = tree.initUVElements(uv);
        assertEquals(Map.of(UV0, uv), g(withUV, 1).getLocalElements().get(Elements.UV));
        assertTrue(withUV.getLocalElements().get(Elements.UV).isEmpty()); // the root has no geometry
        // Initializing again changes nothing and returns the same tree.
        assertSame(withUV, withUV.initUVElements(uv));
        // Default UVs fill only nodes that have none, so on withUV even a null-returning source is
        // a no-op.
        assertSame(withUV, withUV.applyDefaultUVElements(p -> null)); // only where there are none
        IGeomNode defUV = tree.applyDefaultUVElements(uv);
        assertEquals(Map.of(UV0, uv), g(defUV, 2).getLocalElements().get(Elements.UV));

        offsets.clear();
        List<String> channels = new ArrayList<>();
        assertSame(withUV, withUV.applyUVElements(UV0, (off, src) -> {
            offsets.add(off);
            return src;
        }));
        assertSame(withUV, withUV.applyUVElements((ch, off, src) -> {
            channels.add(ch);
            offsets.add(off);
            return src;
        }));
        // Both forms of applyUVElements visit offsets 0, 1 and 2, and the channel form also names
        // the only channel, UV0.
        assertEquals(List.of(0, 1, 2, 0, 1, 2), offsets);
        assertEquals(List.of(UV0, UV0, UV0), channels);
        IElemSource<Point2d> uv2 = p -> null;
        // Replacing the source at offset 2 changes only B's channel, while G keeps uv.
        IGeomNode replaced = withUV.applyUVElements(UV0, (off, src) -> off == 2 ? uv2 : src);
        assertSame(uv2, g(replaced, 2).getLocalElements().get(Elements.UV).get(UV0));
        assertSame(uv, g(replaced, 1).getLocalElements().get(Elements.UV).get(UV0));
    }

    /** The node holding prim i of an elemTree. */
    static IGeomNode g(IGeomNode tree, int i) {
        // Skips the root, which has no geometry in an elemTree, and then i more nodes, so i = 0
        // gives A, 1 gives G and 2 gives B.
        Iterator<IGeomNode> it = tree.flatIterator();
        it.next();
        for (int k = 0; k < i; k++)
            it.next();
        return it.next();
    }

    @Test
    void flattenedElementsKeepEachNodesRange() {
        // G is set to CW before the tree is flattened.
        IGeomNode tree = elemTree().applyElements(Elements.ORIENT, (off, src) -> off == 1 ? CW : src);
        IGeomNode flat = tree.flatten();
        IElemSource<Orient> orient = flat.getElements(Elements.ORIENT);
        // After flatten a single element source covers every prim, still CCW, CW and CCW by prim
        // index.
        assertEquals(List.of(Orient.CCW, Orient.CW, Orient.CCW),
                List.of(orient.getPrimElement(0), orient.getPrimElement(1), orient.getPrimElement(2)));
        List<Integer> offsets = new ArrayList<>();
        // The flat leaf still reports each original node's offset, 0, 1 and 2, and an unchanged
        // edit returns the same node.
        assertSame(flat, flat.applyElements(Elements.ORIENT, (off, src) -> {
            offsets.add(off);
            return src;
        }));
        assertEquals(List.of(0, 1, 2), offsets);
        // Editing offset 2 flips only prim 2 within the merged source.
        IGeomNode edited = flat.applyElements(Elements.ORIENT, (off, src) -> off == 2 ? CW : src);
        assertEquals(Orient.CW, edited.getElements(Elements.ORIENT).getPrimElement(2));
        assertEquals(Orient.CCW, edited.getElements(Elements.ORIENT).getPrimElement(0));
    }

    @Test
    void flattenKeepsFacingUnderAMirror() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        // A mirror in x, which reverses the triangle's winding.
        m.m00 = -1;
        IGeomNode mirrored = GeomNodeUtil.newNode(new MatrixXform(m), tri(0));
        // At x = -0.2 the ray hits the mirrored triangle, and it reports normal +z.
        Vector3d n = ray(mirrored, -0.2, 0.2).get(0).v2;
        assertEquals(new Vector3d(0, 0, 1), n);
        // The flattened leaf must report the same normal as the tree did.
        assertEquals(n, ray(mirrored.flatten(), -0.2, 0.2).get(0).v2);
    }

    /** Find marks only the primitives whose bounds the test accepts */
    @Test
    void findMarksOnlyWhatTheTestAccepts() {
        // Three triangles, at z 0, 4 and 8.
        IGeomNode tree = GeomNodeUtil.newNode(List.of(GeomNodeUtil.newNode(tri(0)), GeomNodeUtil.newNode(tri(4)),
                GeomNodeUtil.newNode(tri(8))));
        List<Point3d> found = new ArrayList<>();
        // Only the bounds of the triangle at z = 8 overlap the range 7 to 9.
        tree.find(b -> b.getMinZ() <= 9 && b.getMaxZ() >= 7 ? Containment.INTERSECTS : Containment.OUTSIDE,
                (p, c) -> found.add(((Triangle) p).p1));
        assertEquals(List.of(new Point3d(0, 0, 8)), found);
        // A triangle spanning x 5 to 6 fails max x <= 2, so nothing is added and the count stays
        // at one.
        new Triangle(new Point3d(5, 0, 0), new Point3d(6, 0, 0), new Point3d(5, 1, 0))
                .find(b -> b.getMaxX() <= 2 ? Containment.INSIDE : Containment.OUTSIDE, (p, c) -> found.add(null));
        assertEquals(1, found.size());
    }

    /** Flattening a mirroring group flips its children's orientation as it does a leaf's */
    @Test
    void flattenKeepsFacingUnderAMirroringGroup() {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        m.m00 = -1;
        // The root triangle is flipped by CW under the mirror, and a plain child sits at z 1 under
        // the same mirror.
        IGeomNode mirrored = GeomNodeUtil.newNode(new MatrixXform(m), tri(0), cw(), List.of(GeomNodeUtil.newNode(tri(1))));
        Map<Integer, Pair<Point3d, Vector3d>> tree = ray(mirrored, -0.2, 0.2), flat = ray(mirrored.flatten(), -0.2, 0.2);
        // The root's face reports -z and the child's reports +z, and the flattened tree must give
        // the same for each.
        assertEquals(new Vector3d(0, 0, -1), tree.get(0).v2);
        assertEquals(new Vector3d(0, 0, 1), tree.get(1).v2);
        assertEquals(tree.get(0).v2, flat.get(0).v2);
        assertEquals(tree.get(1).v2, flat.get(1).v2);
    }
}
