package melvotra.geometry.objs;

/** A geom standing in for another. */
public interface IProxyGeom extends IGeom {

	/**
	 * The geom this one stands in for.
	 */
	IGeom getBase();

}
