package melvotra.geometry.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IGeom;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.scene3d.picking.LineConstraint;
import melvotra.util.Pair;

/** Handle that extrudes a geom along a direction by the dragged distance. */
public abstract class AExtrudeHandle<T extends IGeom> implements IHandle {
	private T d_geom;
	private T t_original;
	private Point3d t_click;

	public AExtrudeHandle(T geom) {
		d_geom = geom;
	}

	/** The geometry as currently manipulated */
	public T getManipGeom() {
		return d_geom;
	}

	protected abstract Vector3d getExtrudeDir(T geom);

	/** @return geom extruded len along dir */
	protected abstract T extrude(T geom, Vector3d dir, double len) throws Exception;

	@Override
	public boolean equals(Object o) {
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
		return new LineConstraint(anchor, getExtrudeDir(d_geom));
	}

	@Override
	public void begin(Point3d click, ISnapConstraint constraint) {
		t_original = d_geom;
		t_click = new Point3d(click);
	}

	@Override
	public Object modify(Point3d pos) throws Exception {
		Vector3d dir = getExtrudeDir(t_original);
		Vector3d delta = new Vector3d();
		delta.sub(pos, t_click);
		d_geom = extrude(t_original, dir, delta.dot(dir));
		return d_geom;
	}

	@Override
	public Object end() {
		return d_geom;
	}
}
