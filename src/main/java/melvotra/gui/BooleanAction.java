package melvotra.gui;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;

/**
 * A {@link SelectableAction} whose only effect is its selected state: the buttons made from it
 * set it, listeners of its SELECTED_KEY property react. As a PropertyChangeListener it follows
 * the SELECTED_KEY of another source.
 */
public class BooleanAction extends SelectableAction implements PropertyChangeListener {

	public BooleanAction(String name, boolean selected, Icon icon) {
		super(name, selected, icon);
	}

	/**
	 * Null when the action was made without an icon.
	 */
	public Icon getIcon() {
		return (Icon)getValue(SMALL_ICON);
	}

	/** Does nothing: the button has already changed the selection. */
	@Override
	public void actionPerformed(ActionEvent e) {
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// putValue fires only when the value really changes, so two actions following each other
		// do not loop.
		if (SELECTED_KEY.equals(evt.getPropertyName()) && evt.getNewValue() instanceof Boolean)
			setSelected((Boolean)evt.getNewValue());
	}
}
