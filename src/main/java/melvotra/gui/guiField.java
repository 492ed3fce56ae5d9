/*
 * Tracks whether the field's text has been edited, through a document listener that sets a flag.
 */
package melvotra.gui;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Text field of the melvotra dialogs; becomes modified when its text is edited. */
public class guiField extends JTextField implements Modifiable {

	private boolean d_modified;

	public guiField() {
		// The listener fires on every insert, removal or attribute change, including a
		// programmatic setText. A caller that fills in initial text has to call setModified(false)
		// afterwards.
		getDocument().addDocumentListener(new DocumentListener() {
			public void insertUpdate(DocumentEvent e) { d_modified = true; }
			public void removeUpdate(DocumentEvent e) { d_modified = true; }
			public void changedUpdate(DocumentEvent e) { d_modified = true; }
		});
	}

	public boolean isModified() {
		return d_modified;
	}

	public void setModified(boolean flag) {
		d_modified = flag;
	}
}
