package melvotra.scene3d.picking;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.objs.IFace;
import melvotra.geometry.objs.IPrimitive;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.geom.IPrimProps;
import melvotra.scene3d.geom.IPropsSrc;
import melvotra.scene3d.geom.UniformProps;
import melvotra.util.CancelledException;
import melvotra.util.Pair;
import melvotra.util.TaskProgress;

/** The main class that must be implemented in order to participate in Picking.<p>
 *
 *  Implementations of this are in one of two categories: simple-geometry and compound-geometry objects.<br>
 *  Simple-geometry objects use the {@link PickBasedQueryHelper} for easy filter-based queries against a uniform underlying geometric primitive.<br>
 *  Compound-geometry objects employ more complex logic and must implement all of this interface to provide functionality. */
public interface IPickable {
	/** <p>Picks for this particular object.
	 *  If this object is "hit," it should be passed to the supplied collector, which will be responsible for winnowing the final result-set.<p>
	 *
	 *  <b>NOTE:</b> picks <b>must be undirected</b>; line-of-sight from the viewer should be in the <i>r-z</i> plane!</p>
	 *
	 *  <p><b>IMPLEMENTORS:</b> the typical first step in implementing this method is to check the bounding-box of
	 *  the object you are picking against.  If the pick-line does not intersect this box, you should return without further ado!</p>
	 *
	 * @param collector  -- the collector; may be used to handle progress-reporting
	 * @param filter  -- the filter, whose {@linkplain Use} <b>must</b> be respected
	 * @param a  -- start point of the pick-line (<b>not</b> z-ascending!)
	 * @param b  -- end point of the pick-line (<b>not</b> z-ascending!)
	 * @param dir  -- the pick-vector, from A to B; normalized; Z component must be 0
	 * @param intersectTest  -- an existing intersection-test you're encouraged to re-use; might be <code>null</code> */
	void pickPoints(IIsectCollector collector, IIsectFilter filter, Point3d a, Point3d b, Vector3d dir, ITest<AABox> intersectTest);

	/** <p>Picks for this particular object w/r/t the supplied convex-hull volume, in the manner of {@link Use#LOCAL_INTERSECTION}.
	 *  If this object is "hit," it should be passed to the supplied collector, which will be responsible for winnowing the final result-set.</p>
	 *
	 *  <p><b>IMPLEMENTORS:</b> the typical first step in implementing this method is to check the bounding-box of
	 *  the object you are picking against.  If the pick-line does not intersect this box, you should return without further ado!</p>
	 *
	 * @param collector  -- the collector; may be used to handle progress-reporting
	 * @param filter  -- the filter, whose {@linkplain Use} <b>must</b> be respected
	 * @param hull  -- the convex-hull to pick w/r/t */
	void pickBox(IBoxCollector collector, IIsectFilter filter, ConvexHull hull);

	/** Semi-deprecated.  Use {@link #getAll(Consumer, IIsectFilter)} in general */
	@Deprecated
	public default void getAll(IBoxCollector collector, IIsectFilter filter) {}

	/** <p>Gets all faces and props in this entity; i.e. uncritically intersects the universe, returning all result in the filter.</p>
	 *
	 *  <p>Implementors using {@link PickBasedQueryHelper} can bridge to it with
	 *  {@link IPickable#convertCollector(IBoxCollector, IPropsSrc)}.</p>
	 *
	 *  <p><b>NOTE:</b> this should have <b>no {@linkplain Use}</b>!  It's assumed you're using it for your own devious purposes for which {@link Use} is irrelevant.</p>
	 *
	 * @param sink  -- a receiver for all geometry in this entity
	 * @param filter  -- the filter to apply; has nothing to do with {@linkplain Use} and you must <b>not</b> consider it! */
	public void getAll(Consumer<Object> sink, IIsectFilter filter);

	/** The default props, used for Faces that are not included in an entity's {@link IPropsSrc}. */
	IPropsSrc DEF_PROPS = new UniformProps(IPrimProps.DEF);

	/** Adapts a pick collector to a geometry-level collector, attaching each face's props from {@code props}. */
	@SuppressWarnings("javadoc")
	static melvotra.geometry.objs.IIsectCollector convertCollector(IIsectCollector pickCollector, IPropsSrc props) {
		// Wraps a pick collector so geometry-level code can report hits. Each face hit gets its
		// props from props.get(facendx); non-face and infinite hits carry no props and pass
		// straight through.
		return new melvotra.geometry.objs.IIsectCollector() {
			@Override public void addNonFace(Object nonFace, Point3d closestPt, GeomType type) {
				pickCollector.addNonFace(nonFace, closestPt, type);
			}
			@Override public void addFace(Object geom, Point3d closestPt, int facendx, Supplier<IFace> face, Supplier<Vector3d> normal) {
				// The face index only selects the props entry. The geometry, point and lazy face
				// and normal suppliers are forwarded unchanged, so they are still only computed if
				// the pick collector asks for them.
				pickCollector.addFace(geom, closestPt, face, normal, props.get(facendx));
			}
			@Override
			public void addInfinite(Object prim, Point3d nearest, GeomType type, IPrimitive geom) {
				pickCollector.addInfinite(prim, nearest, type, geom);
			}
			@Override
			public TaskProgress getProgress() {
				// Progress is delegated, so progress reporting during the geometry walk goes to
				// the pick collector's own task.
				return pickCollector.getProgress();
			}
		};
	}
	/**
	 * Box-query version of the adapter. Face props are looked up the same way, and
	 * CancelledException from the pick collector propagates out of the geometry walk.
	 */
	@SuppressWarnings("javadoc")
	static melvotra.geometry.objs.IBoxCollector convertCollector(IBoxCollector pickCollector, IPropsSrc props) {
		return new melvotra.geometry.objs.IBoxCollector() {
			@Override
			public void addNonFace(Object prim) throws CancelledException {
				pickCollector.addNonFace(prim);
			}
			@Override
			public void addFace(Object geom, int facendx, Supplier<Pair<Point3d, Vector3d>> pointAndNormal) throws CancelledException {
				// The point-and-normal supplier is passed on unevaluated; it is the pick
				// collector's choice whether to compute it.
				pickCollector.addFace(geom, pointAndNormal, props.get(facendx));
			}
		};
	}
}
