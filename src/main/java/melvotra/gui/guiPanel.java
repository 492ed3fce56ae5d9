/*
 * Validates the components nested in the panel and aggregates their modified flags. Each operation
 * walks the child tree depth first, in component order.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * Panel that validates its children and tracks their modification. Children that are
 * {@link Validateable}/{@link Modifiable} answer for themselves; other containers are searched.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable {

	private boolean d_modified;

	public guiPanel() {
		super();
	}

	public guiPanel(LayoutManager layout) {
		super(layout);
	}

	public boolean validateData(boolean notifyUser, boolean setFocus) {
		return validateChildren(this, notifyUser, setFocus);
	}

	/**
	 * Stops at the first child that fails and returns false. Children for which
	 * guiUtil.shouldValidateChild is false are skipped.
	 */
	private static boolean validateChildren(Container parent, boolean notifyUser, boolean setFocus) {
		for (Component c : parent.getComponents()) {
			if (!guiUtil.shouldValidateChild(c, 0))
				continue;
			// A Validateable child answers for its whole subtree and is not searched.
			if (c instanceof Validateable) {
				if (!((Validateable)c).validateData(notifyUser, setFocus))
					return false;
			} else if (c instanceof Container && !validateChildren((Container)c, notifyUser, setFocus))
				return false;
		}
		return true;
	}

	public boolean isModified() {
		// True if either the panel's own flag or any nested Modifiable is set.
		return d_modified || isModified(this);
	}

	private static boolean isModified(Container parent) {
		for (Component c : parent.getComponents()) {
			// A Modifiable child answers for itself; containers that are not Modifiable are
			// searched recursively.
			if (c instanceof Modifiable ? ((Modifiable)c).isModified()
					: c instanceof Container && isModified((Container)c))
				return true;
		}
		return false;
	}

	/** Sets the flag of this panel and of all its modifiable children. */
	public void setModified(boolean flag) {
		// setModified(false) also clears every nested flag, so isModified then returns false until
		// a child is edited again.
		d_modified = flag;
		setModified(this, flag);
	}

	private static void setModified(Container parent, boolean flag) {
		for (Component c : parent.getComponents()) {
			if (c instanceof Modifiable)
				((Modifiable)c).setModified(flag);
			else if (c instanceof Container)
				setModified((Container)c, flag);
		}
	}
}
