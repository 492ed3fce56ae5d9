package melvotra.gui;

import java.awt.Component;
import java.util.List;

/** A group of components handled together (e.g. by {@link LinkStatus}). */
public abstract class ComponentGroup {

	/**
	 * The list whose components LinkStatus enables and disables together.
	 */
	public abstract List<? extends Component> getComponents();
}
