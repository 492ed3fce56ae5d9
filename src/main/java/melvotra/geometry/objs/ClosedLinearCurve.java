/*
 * Presents a closed polyline by wrapping an ILinearCurve whose first and last vertices coincide,
 * so the base keeps the duplicated closing vertex. Geometry queries, picking and vertex access
 * pass straight to the base. Transform, optimize, reverse and newCurve wrap their result in a new
 * ClosedLinearCurve. Manipulation reuses the base curve's handles but drops the one for the
 * closing vertex, and each wrapped handle re-wraps whatever curve its base handle produces.
 */
package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

/**
 * A linear curve that is closed.
 */
public class ClosedLinearCurve extends ACurve implements ILinearCurve, IManipulatable {
	/**
	 * Includes the repeated closing vertex, so a triangle a,b,c is stored as a,b,c,a and
	 * getNumVerts reports 4.
	 */
	public final ILinearCurve base;

	public ClosedLinearCurve(ILinearCurve base) {
		super( );
		// Both checks only run with assertions enabled; the second compares each coordinate of the
		// first and last vertex within 1e-9.
		assert base.getNumVerts( ) >= 3;
		assert base.getVert(0).epsilonEquals(base.getVert(base.getNumVerts( ) - 1), 1.0e-9);
		this.base = base;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#transform(melvotra.geometry.objs.TransformInfo)
	 */
	@Override
	public ILinearCurve transform(TransformInfo info) {
		ILinearCurve newbase = base.transform(info);
		// Reference equality means the base reported no change, so the same wrapper is returned
		// and callers can detect "unchanged" by identity too.
		if(newbase == this.base) {
			return this;
		} else {
			return new ClosedLinearCurve(newbase);
		}
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ILinearCurve#reverse()
	 */
	@Override
	public ClosedLinearCurve reverse() {
		return new ClosedLinearCurve(base.reverse( ));
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#optimize(melvotra.geometry.objs.IPointOptimizer)
	 */
	@Override
	public ILinearCurve optimize(IPointOptimizer optimizer) {
		ILinearCurve newbase = base.optimize(optimizer);
		if(newbase == base) {
			return this;
		} else {
			return new ClosedLinearCurve(newbase);
		}
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IPrimitive#getSegments(double)
	 */
	@Override
	public Mesh getSegments(double dist) {
		return base.getSegments(dist);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ICurve#project(javax.vecmath.Point3d, double)
	 */
	@Override
	public Point3d project(Point3d pt, double tolerance) {
		return base.project(pt, tolerance);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#getBoundingBox(melvotra.geometry.AABox)
	 */
	@Override
	public AABox getBoundingBox(AABox out) {
		return base.getBoundingBox(out);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ICurve#isClosed()
	 */
	@Override
	public boolean isClosed() {
		// Reports closed without asking the base, since the constructor's rule makes the vertex
		// list closed.
		return true;
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#getDOF()
	 */
	@Override
	public IDOF getDOF() {
		return base.getDOF();
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IPrimitive#pickPoints(melvotra.scene3d.picking.IIsectCollector, melvotra.scene3d.picking.IIsectFilter, java.lang.Object, javax.vecmath.Point3d, javax.vecmath.Point3d, javax.vecmath.Vector3d, melvotra.geometry.search.ITest)
	 */
	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object source, Point3d start, Point3d end,
			Vector3d dir, ITest<AABox> boundTest) {
		base.pickPoints(collector, filter, source, start, end, dir, boundTest);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.IGeom#pickBox(java.lang.Object, melvotra.scene3d.picking.IIsectFilter, melvotra.geometry.ConvexHull, melvotra.geometry.objs.IBoxCollector)
	 */
	@Override
	public void pickBox(Object source, IIsectFilter filter, ConvexHull hull, IBoxCollector collector) throws CancelledException {
		base.pickBox(source, filter, hull, collector);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ICurve#getNumVerts()
	 */
	@Override
	public int getNumVerts() {
		return base.getNumVerts();
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ICurve#getVert(int)
	 */
	@Override
	public Point3d getVert(int i) {
		return base.getVert(i);
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ACurve#getPrimType()
	 */
	@Override
	protected int getPrimType() {
		return super.getPrimType();
	}

	/* (non-Javadoc)
	 * @see melvotra.geometry.objs.ILinearCurve#newCurve(javax.vecmath.Point3d[])
	 */
	@Override
	public ILinearCurve newCurve(Point3d... vert) {
		// The supplied vertices must already repeat the first vertex at the end, or the
		// constructor's assertion fails.
		return new ClosedLinearCurve(this.base.newCurve(vert));
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		// A base without its own handles yields no handles here.
		if(!(base instanceof IManipulatable)) {
			return Collections.emptyList();
		}
		List<? extends IHandle> baseHandles = new ArrayList<IHandle>(base.generateManipHandles());
		// The last base handle drives the duplicated closing vertex, so it is skipped; for example
		// 5 base handles (square a,b,c,d,a) give 4 wrapped handles for a,b,c,d.
		List<IHandle> handles = new ArrayList<IHandle>(baseHandles.size() - 1);
		for(int i = 0; i < baseHandles.size() - 1; ++i) {
			//if first, also enable very last vertex
			handles.add(new Handle(base, baseHandles.get(i), i == 0));
		}
		return handles;
	}

	/**
	 * Forwards every drag step to one base handle and turns the base's resulting curve back into a
	 * closed curve.
	 */
	private static class Handle implements IHandle {
		private final ILinearCurve d_baseCurve;
		private final IHandle d_base;
		/**
		 * True only for the handle of vertex 0, whose edits must also be copied onto the closing
		 * vertex.
		 */
		private final boolean d_first;

		public Handle(ILinearCurve baseCurve, IHandle handle, boolean first) {
			d_baseCurve = baseCurve;
			d_base = handle;
			d_first = first;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			// Two wrappers are equal when they wrap equal base handles with the same first flag;
			// the base curve reference is not compared.
			return obj == this || (obj instanceof Handle && ((Handle) obj).d_base.equals(d_base) && ((Handle) obj).d_first == d_first);
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getGeom()
		 */
		@Override
		public IGeomNode getGeom() {
			return d_base.getGeom();
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getPickFilter()
		 */
		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return d_base.getPickFilter();
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#getConstraint(javax.vecmath.Point3d)
		 */
		@Override
		public ISnapConstraint getConstraint(Point3d start) {
			return d_base.getConstraint(start);
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#begin(javax.vecmath.Point3d, melvotra.scene3d.picking.ISnapConstraint)
		 */
		@Override
		public void begin(Point3d start, ISnapConstraint constraint) {
			d_base.begin(start, constraint);
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#modify(javax.vecmath.Point3d)
		 */
		@Override
		public Object modify(Point3d mouse) throws Exception {
			// Both modify and end pass the base handle's result through the private modify below,
			// so callers receive a closed curve or null.
			return modify(d_base.modify(mouse));
		}

		/* (non-Javadoc)
		 * @see melvotra.geometry.manip.IHandle#end()
		 */
		@Override
		public Object end() {
			return modify(d_base.end());
		}

		/**
		 * Wraps a modified base curve as a closed curve, keeping the last vertex equal to the first.
		 */
		private Object modify(Object base2) {
			// Any result that is not a linear curve is reported as null.
			if(base2 instanceof ILinearCurve) {
				ILinearCurve newBase = (ILinearCurve) base2;
				if(!d_first) {
					// An interior vertex moved, so the first and last vertices still match and the
					// base result can be wrapped as is.
					return new ClosedLinearCurve(newBase);
				} else {
					// Copies every vertex except the last, then reuses vertex 0 for the last slot;
					// for a,b,c,d,a with a dragged to a', this gives a',b,c,d,a' and restores
					// closure.
					Point3d[] newVerts = new Point3d[newBase.getNumVerts()];
					for(int i = 0; i < newBase.getNumVerts() - 1; ++i) {
						newVerts[i] = newBase.getVert(i);
					}
					newVerts[newVerts.length - 1] = newVerts[0];
					// The original base curve is used only as a factory for a curve of the same
					// kind from the new vertices.
					return new ClosedLinearCurve(d_baseCurve.newCurve(newVerts));
				}
			}
			return null;
		}

	}
}
