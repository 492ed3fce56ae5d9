/*
 * Immutable four-vertex face with one loop, p1 to p4 in order. Optimising, flipping and
 * transforming return a new Quad, or this when nothing changes. The plane and the normal fall back
 * to a zero vector when the points give none.
 */
package melvotra.geometry.objs;

import java.util.Arrays;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.GeomConstants;
import melvotra.geometry.Plane3d;
import melvotra.geometry.Util3D;

public class Quad extends AFace implements IPolygon {
	static final long serialVersionUID=1;
	
	public final Point3d p1;
	public final Point3d p2;
	public final Point3d p3;
	public final Point3d p4;
	
	public Quad(Point3d p1, Point3d p2, Point3d p3, Point3d p4) {
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.p4 = p4;
	}

	@Override
	public Quad optimize(IPointOptimizer optimizer) {
		Point3d g1 = optimizer.getExisting(p1);
		Point3d g2 = optimizer.getExisting(p2);
		Point3d g3 = optimizer.getExisting(p3);
		Point3d g4 = optimizer.getExisting(p4);
		// Returns this when the optimizer hands back the very same instances for all four points,
		// checked by reference.
		return (g1 == p1 && g2 == p2 && g3 == p3 && g4 == p4) ? this : new Quad(g1, g2, g3, g4);
	}

	@Override
	public Quad flipOrient() {
		// Reversing the vertex order flips the orientation.
		return new Quad(p4, p3, p2, p1);
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		box.add(p1);
		box.add(p2);
		box.add(p3);
		box.add(p4);
		return box;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public Quad transform(TransformInfo tfn) {
		if (tfn.isIdentity()) return this;
		
		Matrix4d m = tfn.getMatrix();
		return new Quad(Util3D.xform(m, p1), Util3D.xform(m, p2), Util3D.xform(m, p3),
				Util3D.xform(m, p4));
	}

	@Override
	public int getNumLoops() {
		return 1;
	}

	@Override
	public int getNumPoints(int loop_index) {
		// Every loop index gives 4, since the quad has a single loop.
		return 4;
	}

	@Override
	public Point3d getPoint(int loop_index, int point_index) {
		switch (point_index) {
		case 0: return p1;
		case 1: return p2;
		case 2: return p3;
		case 3: return p4;
		// Indices outside 0 to 3 yield null instead of throwing.
		default: return null;
		}
	}
	@Override
	public Plane3d getPlane(boolean isRightHanded) {
		Plane3d fitPlane = Util3D.simplePolygonPlane(Arrays.asList(new Point3d[] {p1, p2, p3, p4}), isRightHanded, 0D);
		if (fitPlane != null) return fitPlane;		
		// Fallback when no plane can be fitted: a zero normal through p1.
		return new Plane3d(GeomConstants.VEC3D_ZERO, p1);
	}

	@Override
	public Vector3d getNormal(boolean isRightHanded) {
		Vector3d normal = Util3D.simplePolygonNormal(Arrays.asList(new Point3d[] {p1, p2, p3, p4}), isRightHanded, 0D);
		if (normal == null) return GeomConstants.VEC3D_ZERO;
		return normal;
	}

	@Override
	public Mesh triangulate(double connectTol) {
		Point3d[] points = new Point3d[] {p1, p2, p3, p4};
		// Triangles (p1,p2,p4) and (p4,p2,p3) share the diagonal p2–p4 and keep the quad's
		// winding.
		int[] indices = new int[] { 0, 1, 3, 3, 1, 2 };
		return new Mesh(points, indices, Mesh.PT_TRIANGLES);		
	}
}
