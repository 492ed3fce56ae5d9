/*
 * A curve base that reports primitive type code 2 to APrimitive.
 */
package melvotra.geometry.objs;

/** Base of curve primitives. */
public abstract class ACurve extends APrimitive implements ICurve {
	private static final long serialVersionUID = 1;

	@Override
	protected int getPrimType() {
		return 2;
	}
}
