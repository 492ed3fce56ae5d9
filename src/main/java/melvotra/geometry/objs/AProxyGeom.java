/*
 * Wraps one IGeom and forwards bounds, picking, search and counts to it. Transform and optimize
 * run on the wrapped geometry and rebuild the wrapper through the subclass's replace only when a
 * different object comes back, otherwise returning this instance. Each manipulation handle of the
 * wrapped geometry is wrapped so that every edit yields a fresh proxy around the edited geometry.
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
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public abstract class AProxyGeom implements IProxyGeom, IManipulatable {
	static final long serialVersionUID = 1;
	
	public final IGeom geom;
	
	public AProxyGeom(IGeom geom) {
		this.geom = geom;
	}

	@Override
	public IGeom getBase() {
		return geom;
	}

	@Override
	public boolean canExplode() {
		return true;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> target) {
		// Exploding hands out the wrapped geometry itself, leaving the wrapper behind.
		target.add(geom);
		return target;
	}

	@Override
	public AABox getBoundingBox(AABox target) {
		return geom.getBoundingBox(target);
	}

	@Override
	public IDOF getDOF() {
		return geom.getDOF();
	}

	@Override
	public int getNumPrims(int typeMask) {
		return geom.getNumPrims(typeMask);
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xformHint) {
		return geom.isAxisAlignedBlock(xformHint);
	}

	@Override
	public boolean isShell() {
		return geom.isShell();
	}

	/**
	 * Called whenever the wrapped geometry changes; returns a proxy of the same kind around the
	 * new geometry.
	 */
	protected abstract AProxyGeom replace(IGeom geom);
	
	@Override
	public IGeom optimize(IPointOptimizer opt) {
		IGeom newGeom = geom.optimize(opt);
		return newGeom == geom ? this : replace(newGeom);
	}

	@Override
	public IGeom transform(TransformInfo xformHint) {
		// The identity skips the wrapped geometry entirely; otherwise an unchanged result keeps
		// this proxy.
		if (xformHint.isIdentity())
			return this;
		else {
			IGeom newGeom = geom.transform(xformHint);
			return newGeom == geom ? this : replace(newGeom);
		}
	}
	
	@Override
	public void pickBox(Object token, IIsectFilter filter, ConvexHull volume,
			IBoxCollector collector) throws CancelledException {
		geom.pickBox(token, filter, volume, collector);
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object token, Point3d start, Point3d end, Vector3d dir, ITest<AABox> tester) {
		geom.pickPoints(collector, filter, token, start, end, dir, tester);
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> target) {
		geom.find(test, target);
	}

	@Override
	public void getAll(IResult<? super IPrimitive> target) {
		geom.getAll(target);
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles() {
		final Collection<? extends IHandle> baseHandles;
		// A base that is not manipulatable has no handles, so the proxy has none either.
		if (geom instanceof IManipulatable)
			baseHandles = ((IManipulatable)geom).generateManipHandles();
		else
			baseHandles = Collections.emptyList();
		
		List<IHandle> result = new ArrayList<>(baseHandles.size());
		for (IHandle base : baseHandles) {
			result.add(createHandle(base));
		}
		return result;
	}
	
	/**
	 * Subclasses can override this to supply their own handle wrapper.
	 */
	protected IHandle createHandle(IHandle base) {
		return new Handle(this, base);
	}
	
	/**
	 * Forwards display, picking and constraint queries to the base handle and rewraps what modify
	 * and end return.
	 */
	private static class Handle implements IHandle {
		/**
		 * Proxy geom, replaced as the base handle modifies the underlying geom.
		 */
		public AProxyGeom proxy;
		
		/**
		 * Handle of underlying geom.
		 */
		public final IHandle baseHandle;
		
		public Handle(AProxyGeom proxy, IHandle base) {
			this.proxy = proxy;
			this.baseHandle = base;
		}
		
		@Override
		public boolean equals(Object other) {
			return other == this || (other instanceof Handle && (((Handle) other).baseHandle.equals(baseHandle)));
		}
		
		@Override
		public IGeomNode getGeom() {
			return baseHandle.getGeom();
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter() {
			return baseHandle.getPickFilter();
		}

		@Override
		public ISnapConstraint getConstraint(Point3d anchor) {
			return baseHandle.getConstraint(anchor);
		}

		@Override
		public void begin(Point3d start, ISnapConstraint constraint) {
			baseHandle.begin(start, constraint);
		}

		@Override
		public Object modify(Point3d p3d) throws Exception {
			// proxy is replaced on each step, so the next replace builds from the latest proxy
			// rather than the first one.
			proxy = replace(baseHandle.modify(p3d));
			return proxy;
		}

		@Override
		public Object end() {
			proxy = replace(baseHandle.end());
			return proxy;
		}
		
		private AProxyGeom replace(Object base) {
			// A result that is not an IGeom leaves the current proxy in place; e.g. if end returns
			// some other object, the proxy from the last modify is returned.
			AProxyGeom out = proxy;
			if (base instanceof IGeom)
				out = proxy.replace((IGeom)base);
			return out;
		}
	}
}
