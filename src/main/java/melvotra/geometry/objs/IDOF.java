package melvotra.geometry.objs;

import java.util.Set;

/** Degrees of freedom: which transforms a geom accepts. */
public interface IDOF {

	boolean accept(TransformInfo xform);


	/** Accepts every transform */
	IDOF FREE = xform -> true;

	/** Accepts only transforms that keep the axes aligned */
	IDOF ALIGNED = xform -> GeomUtil.isAxisAlignedTransform(xform);


	/** Accepts a transform only if all members accept it */
	class CompositeDOF implements IDOF {
		/**
		 * An empty set accepts every transform.
		 */
		private final Set<IDOF> d_dofs;

		public CompositeDOF(Set<IDOF> dofs) {
			d_dofs = dofs;
		}

		@Override
		public boolean accept(TransformInfo xform) {
			for (IDOF dof : d_dofs) {
				// Stops at the first member that refuses.
				if (!dof.accept(xform))
					return false;
			}
			return true;
		}
	}

}
