package melvotra.geometry.objs;

import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.scene3d.picking.GeomType;
import melvotra.util.TaskProgress;

/** Receives the hits of a ray pick on geometry. */
public interface IIsectCollector {

	/** A hit on a face; face may be null. */
	void addFace(Object prim, Point3d pt, int primIndex, Supplier<IFace> face, Supplier<Vector3d> normal);


	/** A hit on an edge or vertex. */
	void addNonFace(Object prim, Point3d pt, GeomType type);


	/** A hit on an unbounded primitive. */
	void addInfinite(Object prim, Point3d pt, GeomType type, IPrimitive geom);


	/**
	 * Progress of the pick this collector serves.
	 */
	TaskProgress getProgress();

}
