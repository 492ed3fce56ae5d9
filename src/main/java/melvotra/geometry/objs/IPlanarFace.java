package melvotra.geometry.objs;

import melvotra.geometry.Plane3d;

/** A face lying in a plane. */
public interface IPlanarFace extends IFace {

	/**
	 * front selects which side's plane is returned.
	 */
	Plane3d getPlane(boolean front);


	IPolygon toPoly(double tol);

}
