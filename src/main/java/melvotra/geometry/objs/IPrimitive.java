package melvotra.geometry.objs;

/** A geometric primitive: a face, curve or point that does not explode further. */
public interface IPrimitive extends IGeom {

	/**
	 * The narrowed return type keeps transformed primitives as primitives.
	 */
	@Override
	IPrimitive transform(TransformInfo xform);


	@Override
	IPrimitive optimize(IPointOptimizer op);

}
