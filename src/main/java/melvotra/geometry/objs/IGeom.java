package melvotra.geometry.objs;

import java.io.Serializable;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * Implementations are Serializable, so every stored field must be serializable, or serializing a
 * geom fails.
 */
public interface IGeom extends Serializable {

	/**
	 * Optimizes coordinate values for storage size, possibly using the given
	 * optimizer.
	 *
	 * @return An object structurally identical to this that may use less heap
	 *         memory
	 */
	IGeom optimize(IPointOptimizer op);


	/**
	 * Grow bounding volume to include this geom
	 */
	AABox getBoundingBox(AABox box);


	/**
	 * Degrees-of-freedom concerns whether this geom can be translated, rotated, etc
	 */
	IDOF getDOF();


	IGeom transform(TransformInfo xform);


	/**
	 * @return True if geometry is an xformed box and still box is axis-aligned
	 *         like Block
	 */
	boolean isAxisAlignedBlock(TransformInfo xform);


	boolean isShell();


	/**
	 * Reports number of primitives of the specified types [bitwise OR of
	 * 1 = faces, 2 = curves, 4 = points]
	 *
	 * @param primTypes
	 * @return Number of prims in the geom of the requested types
	 */
	int getNumPrims(int primTypes);


	/**
	 * @return Whether this geom can be turned into primitives using
	 *         {@link #explode(Collection)}
	 */
	boolean canExplode();


	/**
	 * Breaks down this geom into more primitive types, adding primitives into result
	 * list.
	 *
	 * @param result
	 * @return result
	 */
	Collection<IGeom> explode(Collection<IGeom> result);


	void pickPoints(IIsectCollector collector, IIsectFilter filter, Object data, Point3d start,
			Point3d end, Vector3d normDir, ITest<AABox> boxTest);


	/**
	 * @return True if boxTest intersects a point, solid, or surface underlying this
	 *         geom
	 * @see #pickBox(Object, IIsectFilter, ConvexHull, IBoxCollector)
	 */
	@Deprecated
	default boolean intersectsBox(Object data, IIsectFilter filter, ConvexHull boxTest) {
		// Reports no hit unless an implementation overrides it; pickBox is the method that
		// collects intersections.
		return false;
	}


	/**
	 * Pick operation that looks for all curves+surfaces+solids intersecting box.
	 *
	 * @param data
	 * @param filter      Filter out stuff that should be excluded from search
	 * @param boxTest     Generic intersection test for a quickly reject stuff that
	 *                    doesn't intersect the enclosing AABB
	 * @param collector
	 * @throws CancelledException Operation cancelled voluntarily
	 */
	void pickBox(Object data, IIsectFilter filter, ConvexHull boxTest, IBoxCollector collector)
			throws CancelledException;


	void find(ITest<AABox> test, IResult<? super IPrimitive> collector);


	/**
	 * Collects all primitives of this geom.
	 *
	 * @param result Result collector
	 */
	void getAll(IResult<? super IPrimitive> result);

}
