package melvotra.gui;

import javax.swing.JFrame;

/** Base of the main windows; has its {@link WaitCursorMgr}. */
public class guiFrame extends JFrame {

	private final WaitCursorMgr d_waitCursorMgr;

	public guiFrame(String title) {
		// A null configuration, as when headless, lets JFrame choose the default one.
		super(title, Application.getDefaultGraphicsConfiguration());
		d_waitCursorMgr = new WaitCursorMgr(this);
	}

	public WaitCursorMgr getWaitCursorMgr() {
		return d_waitCursorMgr;
	}
}
