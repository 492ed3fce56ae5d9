package melvotra.geometry.objs;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.manip.IHandle;
import melvotra.geometry.manip.IManipulatable;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

/**
 * Planar polygon with holes.
 * <p/>
 * Internal: {@link PolyUtil} methods act on this interface.
 */
public interface IPolygon extends IPlanarFace, IManipulatable {

	int getNumLoops();


	/**
	 * @return Number of points in the requested loop
	 */
	int getNumPoints(int loop);


	/**
	 * @return Point at the given index of the given loop
	 */
	Point3d getPoint(int loop, int index);


	/**
	 * Computes the normal of this polygon.
	 */
	Vector3d getNormal(boolean front);


	@Override
	IPolygon transform(TransformInfo xform);


	@Override
	IPolygon optimize(IPointOptimizer op);


	@Override
	IPolygon flipOrient();


	@Override
	default void pickBox(Object data, IIsectFilter filter, ConvexHull boxTest,
			IBoxCollector collector) throws CancelledException {
		PolyUtil.pickBox(data, 0, this, filter, boxTest, collector);
	}


	@Override
	default void pickPoints(IIsectCollector collector, IIsectFilter filter, Object data, Point3d start, Point3d end,
			Vector3d normDir, ITest<AABox> boxTest) {
		PolyUtil.pickPoints(this, collector, filter, data, start, end, normDir, boxTest);
	}


	@Override
	default Point3d project(Point3d p3) {
		// Projects onto the plane first. A result classified INSIDE or ON_BOUNDARY within 1e-9 is
		// already the nearest point.
		Point3d onPlane = getPlane(true).projectOntoPlane(p3);
		if (classify(onPlane, 1e-9).positive)
			return onPlane;
		// Outside points are projected onto all boundary loops at once by joining them into a
		// single PolyCurve.
		List<ICurve> boundary = new ArrayList<>();
		getBoundary(boundary);
		return new PolyCurve(boundary.toArray(new ICurve[0])).project(p3, 0);
	}


	@Override
	default PointClassify classify(Point3d pWP, double tol) {
		return PolyUtil.classify(this, pWP, tol);
	}


	@Override
	default Collection<? extends IHandle> generateManipHandles() {
		return PolyUtil.generateManipHandles(this);
	}


	/**
	 * A polygon is returned as is, for any tolerance.
	 */
	@Override
	default IPolygon toPoly(double tol) {
		return this;
	}


	@Override
	default void getBoundary(List<ICurve> resultList) {
		PolyUtil.getBoundary(resultList, this);
	}


	/**
	 * @see PolyUtil#getNumVerts(IPolygon)
	 */
	default int getNumVerts() {
		return PolyUtil.getNumVerts(this);
	}

}
