/*
 * Fixes the shared answers for a single leaf primitive: it is a shell that cannot be exploded or
 * treated as an axis-aligned block, and search visits it as one unit. Subclasses supply the type
 * bits that getNumPrims tests.
 */
package melvotra.geometry.objs;

import java.util.Collection;

import melvotra.geometry.AABox;
import melvotra.geometry.search.Containment;
import melvotra.geometry.search.IResult;
import melvotra.geometry.search.ITest;

public abstract class APrimitive implements IPrimitive {
	private static final long serialVersionUID = 1;
	
	@Override
	public final boolean isAxisAlignedBlock(TransformInfo xform) {
		return false;
	}

	@Override
	public final boolean isShell() {
		return true;
	}
	
	@Override
	public final boolean canExplode() {
		return false;
	}
	
	@Override
	public final Collection<IGeom> explode(Collection<IGeom> target) {
		return target;
	}
	
	@Override
	public final void find(ITest<AABox> test, IResult<? super IPrimitive> target) {
		// Only the bounding box is tested; a positive result marks the whole primitive.
		Containment c = test.test(getBoundingBox(new AABox()));
		if (c.positive) target.mark(this, c);
	}
	
	@Override
	public final void getAll(IResult<? super IPrimitive> target) {
		target.mark(this, Containment.INSIDE);
	}
	
	@Override
	public final int getNumPrims(int type) {
		// Counts 1 when any requested mask bit matches this primitive's type bits, else 0.
		return ((type & getPrimType()) != 0) ? 1 : 0;
	}
	
	protected abstract int getPrimType();
}
