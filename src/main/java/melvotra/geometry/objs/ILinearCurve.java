/*
 * A curve of connected vertices that are read by index and rebuilt through newCurve.
 * generateManipHandles makes one Handle per vertex. A drag calls begin to copy the current
 * vertices, then modify for each move, which replaces one vertex and builds a new curve, then end
 * to drop the copy and return the last curve.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;

import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/**
 * A curve made of connected line segments.
 */
public interface ILinearCurve extends ICurve, IManipulatable {

	int getNumVerts();


	Point3d getVert(int ix);


	@Override
	ILinearCurve transform(TransformInfo xform);


	@Override
	ILinearCurve optimize(IPointOptimizer op);


	ILinearCurve newCurve(Point3d... verts);


	@Override
	ILinearCurve reverse();


	@Override
	default Collection<? extends IHandle> generateManipHandles() {
		List<IHandle> hList = new ArrayList<>(getNumVerts());
		for (int i = 0; i < getNumVerts(); i++) {
			hList.add(new Handle(this, i));
		}
		return hList;
	}

	/**
	 * Handle for moving one vertex of the curve.
	 */
	class Handle implements IHandle {

		private ILinearCurve d_geom;
		private final int d_ix;
		/**
		 * Vertex copy for the current drag; begin must run before modify, because it is null
		 * otherwise and again after end.
		 */
		private Point3d[] t_verts;


		public Handle(ILinearCurve geom, int ix) {
			this.d_geom = geom;
			this.d_ix = ix;
		}


		@Override
		public boolean equals(Object o) {
			// Equality and hashCode use only the vertex index, so handles for the same index on
			// different curves are equal.
			return o == this || o instanceof Handle && ((Handle)o).d_ix == d_ix;
		}


		@Override
		public int hashCode() {
			return d_ix;
		}


		@Override
		public IGeomNode getGeom() {
			// Wraps the vertex of the latest curve, which changes after each modify.
			return GeomNodeUtil.newNode(new Point(d_geom.getVert(d_ix)));
		}


		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return null;
		}


		@Override
		public ISnapConstraint getConstraint(Point3d hOrigin) {
			return null;
		}


		@Override
		public void begin(Point3d hClick, ISnapConstraint sc) {
			t_verts = new Point3d[d_geom.getNumVerts()];
			for (int i = 0; i < t_verts.length; i++) {
				t_verts[i] = d_geom.getVert(i);
			}
		}


		@Override
		public Object modify(Point3d hPos) throws Exception {
			// The copy is cloned before the change, so the array given to an earlier newCurve call
			// is not altered.
			t_verts = t_verts.clone();
			t_verts[d_ix] = hPos;
			d_geom = d_geom.newCurve(t_verts);
			return d_geom;
		}


		@Override
		public Object end() {
			// d_geom stays the last built curve, which end returns.
			t_verts = null;
			return d_geom;
		}

	}

}
