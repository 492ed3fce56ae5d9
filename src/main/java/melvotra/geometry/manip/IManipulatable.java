package melvotra.geometry.manip;

import java.util.Collection;

/** A geom that can be edited through drag handles. */
public interface IManipulatable {

	/**
	 * Handles for editing this geom, each driven through begin, modify and end.
	 */
	Collection<? extends IHandle> generateManipHandles();

}
