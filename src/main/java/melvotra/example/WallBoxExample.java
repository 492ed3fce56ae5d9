package melvotra.example;

import java.util.Arrays;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.LineSegRTreeTest;
import melvotra.geometry.objs.AABoxGeom;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IIsectCollector;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.objs.LineSeg;
import melvotra.geometry.objs.Mesh;
import melvotra.geometry.objs.WallGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.TransformUtil;
import melvotra.scene3d.picking.DefaultFilter;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.TaskProgress;

/**
 * Example of the library as a caller uses it: a wall and a box in a node tree under a
 * transform, the tree's world bounds, the wall's mesh, and a pick with a ray through the box.
 */
public class WallBoxExample {

	public static void main(String[] args) {
		WallGeom wall = new WallGeom(new LineSeg(new Point3d(0, 0, 0), new Point3d(4, 0, 0)),
				WallGeom.Alignment.LEFT, 0.2, 3);
		AABoxGeom box = new AABoxGeom(new Point3d(1, 1, 0), new Point3d(2, 2, 1), 0);
		// The ray below assumes this node shifts both children by 10 in x, so the box centre (1.5,
		// 1.5) is at x 11.5 in world coordinates.
		IGeomNode tree = GeomNodeUtil.newNode(TransformUtil.translate(10, 0, 0),
				Arrays.asList(GeomNodeUtil.newNode(wall), GeomNodeUtil.newNode(box)));

		System.out.println("world bounds: " + tree.getBoundingBox(new AABox()));
		Mesh mesh = wall.toMesh(null);
		System.out.println("wall mesh: " + mesh.vertices.length + " vertices, "
				+ mesh.getNumPrims(1) + " quads, " + (mesh.isClosed() ? "closed" : "open"));

		// a ray straight down through the middle of the box, in world coordinates
		Point3d from = new Point3d(11.5, 1.5, 5), to = new Point3d(11.5, 1.5, -5);
		// Unit direction of to - from: (0, 0, -10) normalised gives (0, 0, -1).
		Vector3d dir = new Vector3d(0, 0, -1);
		TaskProgress progress = new TaskProgress();
		tree.pickPoints(new IIsectCollector() {
			@Override
			public void addFace(Object prim, Point3d pt, int primIndex, Supplier<IFace> face,
					Supplier<Vector3d> normal) {
				// addFace receives no type, so face hits print GeomType.FACE; the normal Supplier
				// is evaluated only here, when printed.
				System.out.println("hit " + GeomType.FACE + " at " + pt + ", normal " + normal.get());
			}

			@Override
			public void addNonFace(Object prim, Point3d pt, GeomType type) {
				System.out.println("hit " + type + " at " + pt);
			}

			@Override
			public void addInfinite(Object prim, Point3d pt, GeomType type, IPrimitive geom) {
				System.out.println("hit " + type + " (infinite) at " + pt);
			}

			@Override
			public TaskProgress getProgress() {
				return progress;
			}
		}, new DefaultFilter(GeomType.FACE), null, from, to, dir, new LineSegRTreeTest(from, to));
	}
}
