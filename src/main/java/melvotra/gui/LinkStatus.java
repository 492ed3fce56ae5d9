package melvotra.gui;

import java.awt.Component;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.AbstractButton;

/**
 * Ties components' enabled state to a button's selection: they are enabled while the button's
 * selection equals setVal (true by default). link2 also requires the button itself to be enabled,
 * so links can be chained (a linked check box disables what is linked to it).
 */
public class LinkStatus implements ItemListener, PropertyChangeListener {

	private final AbstractButton d_btn;
	private final boolean d_setVal;
	private final boolean d_followEnabled;
	private final Collection<? extends Component> d_comps;

	/**
	 * The link registers itself on btn and is never removed, so it lasts as long as the button.
	 */
	private LinkStatus(AbstractButton btn, boolean setVal, boolean followEnabled, Collection<? extends Component> comps) {
		d_btn = btn;
		d_setVal = setVal;
		d_followEnabled = followEnabled;
		d_comps = comps;
		btn.addItemListener(this);
		if (followEnabled)
			btn.addPropertyChangeListener("enabled", this);
		// Applies the state now instead of waiting for the first change.
		update();
	}

	private void update() {
		// With setVal false, the components are enabled while the button is unselected.
		boolean on = d_btn.isSelected() == d_setVal && (!d_followEnabled || d_btn.isEnabled());
		for (Component c : d_comps)
			c.setEnabled(on);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		update();
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		update();
	}

	public static void link(AbstractButton btn, boolean setVal, Component... cmps) {
		new LinkStatus(btn, setVal, false, Arrays.asList(cmps));
	}

	public static void link(AbstractButton btn, Component... cmps) {
		link(btn, true, cmps);
	}

	public static void link(AbstractButton btn, ComponentGroup grp) {
		// Uses the group's list as returned, without copying it.
		new LinkStatus(btn, true, false, grp.getComponents());
	}

	public static void link2(AbstractButton btn, Component... cmps) {
		link2(btn, true, cmps);
	}

	public static void link2(AbstractButton btn, boolean setVal, Component... cmps) {
		new LinkStatus(btn, setVal, true, Arrays.asList(cmps));
	}
}
