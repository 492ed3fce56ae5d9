package melvotra.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import melvotra.Intl;

/**
 * Shows the wait cursor over a component. Calls nest: the cursor is restored by the
 * {@link #endWaitCursor()} matching the first begin.
 */
public class WaitCursorMgr {

	private final Component d_comp;
	private int d_depth;
	private Cursor d_oldCursor;
	private Timer d_timer;
	private JWindow d_popup;

	public WaitCursorMgr(Component comp) {
		d_comp = comp;
	}

	public void beginWaitCursor() {
		beginWaitCursor(0);
	}

	/** @param loadingPopup also show a small "Loading..." window over the component */
	public void beginWaitCursor(boolean loadingPopup) {
		beginWaitCursor(0);
		// The popup is made only once and only when the component is showing, even across nested
		// begins.
		if (loadingPopup && d_popup == null && d_comp.isShowing()) {
			d_popup = new JWindow(d_comp instanceof Window ? (Window)d_comp : SwingUtilities.getWindowAncestor(d_comp));
			JLabel lbl = new JLabel(Intl.intl("Loading..."));
			lbl.setBorder(BorderFactory.createEmptyBorder(8, 12, 8, 12));
			d_popup.getContentPane().add(lbl, BorderLayout.CENTER);
			d_popup.pack();
			d_popup.setLocationRelativeTo(d_comp);
			d_popup.setVisible(true);
		}
	}

	/** @param msDelay the cursor changes only after this many milliseconds (if still waiting) */
	public void beginWaitCursor(int msDelay) {
		// Only the outermost begin saves the cursor and starts; inner begins just count.
		if (d_depth++ > 0)
			return;
		// Null when the cursor is inherited, so restoring it returns to inheriting.
		d_oldCursor = d_comp.isCursorSet() ? d_comp.getCursor() : null;
		if (msDelay <= 0) {
			showWait();
		} else {
			d_timer = new Timer(msDelay, e -> showWait());
			d_timer.setRepeats(false);
			d_timer.start();
		}
	}

	private void showWait() {
		// Guards a delayed timer firing after all waits have ended.
		if (d_depth > 0)
			d_comp.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	public void endWaitCursor() {
		// An unmatched end is ignored; only the last end restores the cursor.
		if (d_depth == 0 || --d_depth > 0)
			return;
		// The timer is stopped before the cursor is restored so it cannot set the wait cursor
		// afterwards.
		if (d_timer != null) {
			d_timer.stop();
			d_timer = null;
		}
		if (d_popup != null) {
			d_popup.dispose();
			d_popup = null;
		}
		d_comp.setCursor(d_oldCursor);
	}
}
