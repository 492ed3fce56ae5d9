/*
 * A primitive at a single location that picks as a vertex and can be dragged by one manipulation
 * handle. The handle swaps in a new Point on each modify, so the original Point is never altered.
 * end hands back the latest Point, or the starting one if no modify happened.
 */
package melvotra.geometry.objs;

import java.util.Arrays;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.Util3D;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.GeomType;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.CancelledException;
import melvotra.util.Pair;

public class Point extends APrimitive implements IPrimitive, IManipulatable
{
	private static final long serialVersionUID = 1L;

	/**
	 * The location is stored as passed, not copied.
	 */
	public final Point3d loc;

	public Point(Point3d p)
	{
		this.loc = p;
	}

	@Override
	public Point optimize(IPointOptimizer opt)
	{
		Point3d np = opt.getExisting(loc);
		// Compares references, so the same instance is kept when the optimizer returns the
		// original point.
		return np != loc ? new Point(np) : this;
	}

	@Override
	public int hashCode()
	{
		// The hash comes from loc alone, matching equals, which compares loc values.
		return 65087 + loc.hashCode();
	}

	@Override
	public boolean equals(Object obj)
	{
		return (obj == this) || (obj instanceof Point && ((Point)obj).loc.equals(loc));
	}

	@Override
	public AABox getBoundingBox(AABox a)
	{
		a.add(loc);
		return a;
	}

	@Override
	public IDOF getDOF()
	{
		return IDOF.FREE;
	}

	@Override
	public IPrimitive transform(TransformInfo xform)
	{
		if(xform.isIdentity())
			return this;
		else
			return new Point(Util3D.xform(xform.getMatrix(), loc));
	}

	@Override
	protected int getPrimType()
	{
		return 4;
	}

	@Override
	public void pickBox(Object src, IIsectFilter filter, ConvexHull chull, IBoxCollector collector) throws CancelledException {
		if(filter.acceptGeomType(src, GeomType.VERTEX))
		{
			// A box pick adds src when loc lies in the hull within 1e-6.
			if(chull.contains(loc, 1e-6))
				collector.addNonFace(src);
		}
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter, Object src, Point3d isectRayStart, Point3d isectRayEnd, Vector3d isectRayNormal, ITest<AABox> viewVol)
	{
		if(filter.acceptGeomType(src, GeomType.VERTEX))
		{
			// The ray arguments are not used; loc itself is reported as the vertex hit.
			collector.addNonFace(src, loc, GeomType.VERTEX);
		}
	}

	private static class Handle implements IHandle
	{
		/**
		 * Starts as the point that made the handle and is replaced on each modify.
		 */
		private Point geom;

		public Handle(Point geom)
		{
			this.geom = geom;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Any two Handle instances compare equal, whatever point they hold.
			return obj == this || obj instanceof Handle;
		}

		@Override
		public IGeomNode getGeom()
		{
			// Wraps the current geom, so after a modify it returns a node for the new point.
			return GeomNodeUtil.newNode(geom);
		}

		@Override
		public Pair<SnapMode, IIsectFilter> getPickFilter()
		{
			return null;
		}

		@Override
		public ISnapConstraint getConstraint(Point3d loc)
		{
			return null; // no constraint
		}

		@Override
		public void begin(Point3d loc, ISnapConstraint constraint)
		{
		}

		@Override
		public Object modify(Point3d loc) throws Exception
		{
			// Each drag step builds a new Point at loc, storing loc without copying it.
			geom = new Point(loc);
			return geom;
		}

		@Override
		public Object end()
		{
			return geom;
		}
	}

	@Override
	public Collection<? extends IHandle> generateManipHandles()
	{
		// A point exposes exactly one handle, bound to this point.
		return Arrays.asList(new Handle[] {new Handle(this)});
	}
}
