/*
 * A face base that reports primitive type code 1 to APrimitive.
 */
package melvotra.geometry.objs;

/** Base of face primitives. */
public abstract class AFace extends APrimitive implements IFace {
	private static final long serialVersionUID = 1;

	@Override
	protected int getPrimType() {
		return 1;
	}
}
