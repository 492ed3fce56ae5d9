package melvotra.geometry.manip;

import javax.vecmath.Point3d;

import melvotra.geometry.objs.node.IGeomNode;
import melvotra.scene3d.navtools.SnapMode;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.scene3d.picking.ISnapConstraint;
import melvotra.util.Pair;

/** A drag handle: begin at a click, modify per drag position, end. */
public interface IHandle {

	/** The geometry showing this handle */
	IGeomNode getGeom();


	/** Snap mode and filter for picking the drag position, or null */
	Pair<SnapMode, IIsectFilter> getPickFilter();


	/** Constraint on the drag position for a drag starting at the given point, or null */
	ISnapConstraint getConstraint(Point3d anchor);


	/**
	 * Starts a drag at click; modify calls and then end follow.
	 */
	void begin(Point3d click, ISnapConstraint constraint);


	/** @return The modified geometry for the drag position */
	Object modify(Point3d pos) throws Exception;


	/** @return The final geometry */
	Object end();

}
