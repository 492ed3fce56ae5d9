package melvotra.geometry.manip;

import javax.vecmath.Vector3d;

import melvotra.geometry.objs.IGeom;

/** Handle that extrudes a geom along a direction by the dragged distance. */
public abstract class AExtrudeHandle<T extends IGeom> extends APlaneHandle<T> {
	public AExtrudeHandle(T geom) {
		super(geom);
	}

	protected abstract Vector3d getExtrudeDir(T geom);

	/** @return geom extruded len along dir */
	protected abstract T extrude(T geom, Vector3d dir, double len) throws Exception;

	@Override
	protected Vector3d getPlaneNormal(T geom) {
		// The extrusion direction is also the drag axis, so the drag distance along it becomes the
		// extrude length.
		return getExtrudeDir(geom);
	}

	@Override
	protected T modify(T geom, double dist) throws Exception {
		return extrude(geom, getExtrudeDir(geom), dist);
	}
}
