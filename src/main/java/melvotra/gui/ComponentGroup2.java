/*
 * Groups components of one type, kept in the order given.
 */
package melvotra.gui;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** A {@link ComponentGroup} of components of one type. */
public class ComponentGroup2<T extends Component> extends ComponentGroup {

	private final List<T> d_comps;

	@SafeVarargs
	public ComponentGroup2(T... comps) {
		this(Arrays.asList(comps));
	}

	public ComponentGroup2(Collection<T> comps) {
		// The collection is copied. getComponents returns this copy itself, so changes made
		// through it change the group.
		d_comps = new ArrayList<>(comps);
	}

	@Override
	public List<T> getComponents() {
		return d_comps;
	}
}
