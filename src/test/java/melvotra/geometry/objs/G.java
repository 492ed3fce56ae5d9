/*
 * Shared shorthands for the geometry object tests: a point factory, rotation about Z wrapped as a
 * TransformInfo, a bounding box query and the total area of a triangle mesh. It also holds a
 * collector that writes each intersection hit as a "TYPE point" string. The collector keeps face
 * normals and faces in separate lists, and count looks up hits by type name.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.scene3d.picking.GeomType;
import melvotra.util.TaskProgress;

/** Test shorthands and a recording collector. */
class G {
	static Point3d p(double x, double y, double z) {
		return new Point3d(x, y, z);
	}

	static TransformInfo rotZ(double deg) {
		// Matrix4d.rotZ replaces the whole matrix, so the transform is a pure rotation about the
		// origin with no translation.
		Matrix4d m = new Matrix4d();
		m.rotZ(Math.toRadians(deg));
		return new TransformInfo(new MatrixXform(m));
	}

	static AABox bounds(IGeom g) {
		return g.getBoundingBox(new AABox());
	}

	/**
	 * Every primitive is cast to Triangle, so the mesh must hold only triangles. Each one adds
	 * half the length of the cross product of its edges. For example, (0,0,0),(1,0,0),(0,1,0) adds
	 * |(1,0,0)×(0,1,0)|/2 = 0.5.
	 */
	static double area(Mesh m) {
		double a = 0;
		for (IPrimitive t : m.getPrimitives()) {
			Triangle tr = (Triangle) t;
			Vector3d u = new Vector3d(), v = new Vector3d();
			u.sub(tr.p2, tr.p1);
			v.sub(tr.p3, tr.p1);
			u.cross(u, v);
			a += u.length() / 2;
		}
		return a;
	}

	/** Records hits as "TYPE point" plus the face normals */
	static class Hits implements IIsectCollector {
		/**
		 * normals and faces grow only on face hits, so their indices line up with each other but
		 * not with hits.
		 */
		final List<String> hits = new ArrayList<>();
		final List<Vector3d> normals = new ArrayList<>();
		final List<IFace> faces = new ArrayList<>();

		public void addFace(Object prim, Point3d pt, int primIndex, Supplier<IFace> face, Supplier<Vector3d> normal) {
			hits.add("FACE " + pt);
			normals.add(normal.get());
			// A null face supplier still adds a null entry, which keeps faces the same length as
			// normals.
			faces.add(face == null ? null : face.get());
		}

		public void addNonFace(Object prim, Point3d pt, GeomType type) {
			hits.add(type + " " + pt);
		}

		public void addInfinite(Object prim, Point3d pt, GeomType type, IPrimitive geom) {
			hits.add("INF " + pt);
		}

		public TaskProgress getProgress() {
			return new TaskProgress();
		}

		/**
		 * The match needs the prefix followed by a space. For example, "INF" counts only hits
		 * written by addInfinite, and a type name that merely starts with the same letters is not
		 * counted.
		 */
		long count(String prefix) {
			return hits.stream().filter(s -> s.startsWith(prefix + " ")).count();
		}
	}
}
