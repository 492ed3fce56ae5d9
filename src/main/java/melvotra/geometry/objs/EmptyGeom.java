/*
 * Stands in for geometry with no content: it adds nothing to bounds, counts or results. Transform
 * and optimize return the same object, and picking and searching do nothing.
 */
package melvotra.geometry.objs;

import java.io.ObjectStreamException;
import java.util.Collection;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import melvotra.geometry.AABox;
import melvotra.geometry.ConvexHull;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;
import melvotra.scene3d.picking.IIsectFilter;
import melvotra.util.CancelledException;

public class EmptyGeom implements IGeom {
	private static final long serialVersionUID = 1L;
	/**
	 * Shared single instance.
	 */
	public static final EmptyGeom INSTANCE = new EmptyGeom();

	/**
	 * Deserialization swaps in INSTANCE, so only one instance stays in use after a read.
	 */
	private Object readResolve() throws ObjectStreamException {
		return INSTANCE;
	}

	@Override
	public AABox getBoundingBox(AABox box) {
		// The box passed in is returned unchanged because there are no points to add.
		return box;
	}

	@Override
	public EmptyGeom optimize(IPointOptimizer optimizer) {
		return this;
	}

	@Override
	public int getNumPrims(int primTypes) {
		return 0;
	}

	@Override
	public boolean canExplode() {
		return false;
	}

	@Override
	public Collection<IGeom> explode(Collection<IGeom> results) {
		// The caller's collection comes back with nothing added.
		return results;
	}

	@Override
	public IDOF getDOF() {
		return IDOF.FREE;
	}

	@Override
	public IGeom transform(TransformInfo xform) {
		return this;
	}

	@Override
	public boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	@Override
	public boolean isShell() {
		// Reports itself as a shell, unlike ExtrudedPoly, which returns false.
		return true;
	}

	@Override
	public void pickBox(Object owner, IIsectFilter filter, ConvexHull hull,
			IBoxCollector collector) throws CancelledException {
		
	}

	@Override
	public void pickPoints(IIsectCollector collector, IIsectFilter filter,
			Object owner, Point3d start, Point3d end, Vector3d dir,
			ITest<AABox> rejectTest) {
		
	}

	@Override
	public void find(ITest<AABox> test, IResult<? super IPrimitive> result) {
		
	}

	@Override
	public void getAll(IResult<? super IPrimitive> result) {
		
	}



}
