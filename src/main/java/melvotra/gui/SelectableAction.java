package melvotra.gui;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * An action with a selected state (Action.SELECTED_KEY), for check boxes, radio items and toggle
 * buttons. As the ItemListener of its buttons it takes over their selection.
 */
public abstract class SelectableAction extends AbstractAction implements ItemListener {

	public SelectableAction(String name, boolean selected, Icon icon) {
		super(name, icon);
		// Stored as a Boolean so that buttons bound to the action follow SELECTED_KEY.
		putValue(SELECTED_KEY, selected);
	}

	public boolean isSelected() {
		// False when the value is unset or not a Boolean.
		return Boolean.TRUE.equals(getValue(SELECTED_KEY));
	}

	public void setSelected(boolean selected) {
		putValue(SELECTED_KEY, selected);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Any state other than SELECTED deselects.
		setSelected(e.getStateChange() == ItemEvent.SELECTED);
	}
}
