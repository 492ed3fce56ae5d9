package melvotra.gui;

import javax.swing.Icon;
import javax.swing.JLabel;

/** Label of the melvotra dialogs. */
public class guiLabel extends JLabel {

	public guiLabel(String text) {
		super(text);
	}

	public guiLabel(Icon icon) {
		super(icon);
	}
}
