/*
 * A drag handle that pushes one plane of a geom along its normal. begin records the current geom
 * and the click point. Each modify projects the drag offset onto the normal of that recorded geom
 * and rebuilds from it, and end returns the latest result. begin must run before modify, which
 * reads the state begin sets.
 */
package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/** Handle that moves a plane of a geom along the plane normal. */
public abstract class APlaneHandle<T extends IGeom> implements IHandle {
	/**
	 * The latest geom, replaced on each modify call.
	 */
	private T d_geom;
	/**
	 * The t_ fields hold the state of one drag and are set by begin.
	 */
	private T t_original;
	private Point3d t_click;

	public APlaneHandle(T geom) {
		d_geom = geom;
	}

	/** The geometry as currently manipulated */
	public T getManipGeom() {
		return d_geom;
	}

	protected abstract Vector3d getPlaneNormal(T geom);

	/** @return geom with its plane moved dist along the normal */
	protected abstract T modify(T geom, double dist) throws Exception;

	@Override
	public boolean equals(Object o) {
		// Any two handles of the same class are equal, whatever geom they hold.
		return o == this || o != null && o.getClass() == getClass();
	}

	@Override
	public int hashCode() {
		return getClass().hashCode();
	}

	@Override
	public Pair<SnapMode, IIsectFilter> getPickFilter() {
		return null;
	}

	@Override
	public ISnapConstraint getConstraint(Point3d anchor) {
		// Drag positions are held to the line through anchor along the current geom's normal.
		return new LineConstraint(anchor, getPlaneNormal(d_geom));
	}

	@Override
	public void begin(Point3d click, ISnapConstraint constraint) {
		t_original = d_geom;
		t_click = new Point3d(click);
	}

	@Override
	public Object modify(Point3d pos) throws Exception {
		Vector3d delta = new Vector3d();
		delta.sub(pos, t_click);
		// The geom is always rebuilt from the one saved at begin, so offsets don't pile up. With a
		// unit normal, a drag 3 units along it and 4 across passes dist 3.
		d_geom = modify(t_original, delta.dot(getPlaneNormal(t_original)));
		return d_geom;
	}

	@Override
	public Object end() {
		return d_geom;
	}
}
