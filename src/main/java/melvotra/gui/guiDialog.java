/*
 * Base dialog that every dialog box builds on: a content pane in the center and a right-aligned
 * row of standard buttons along the bottom, chosen by the bit flags passed to the constructor. The
 * buttons, the Escape key and the window close box all record one of the flag constants in
 * d_status, notify the registered DlgListeners through fireButtonPressed, and usually hide the
 * dialog. doModal shows the dialog, blocks until it is hidden, and returns that status. OK and
 * Apply run validateData on the content pane first, and cancelling can be vetoed by a predicate.
 * Hiding also disposes the dialog unless setDisposeAfterModal(false) was called.
 */
package melvotra.gui;

import java.awt.AWTEvent;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;
import java.util.function.Predicate;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import melvotra.Intl;

/**
 * Base class for all dialog boxes.
 *
 */
public class guiDialog extends JDialog implements Modifiable, Validateable {

	/**
	 * Each flag is a distinct bit, so flags combine with |; for example CANCEL | OK is 9, and both
	 * of those buttons are created.
	 */
	public final static int OK = 0x00000001;
	public final static int APPLY = 0x00000002;
	public final static int RESET = 0x00000004;
	public final static int CANCEL = 0x00000008;
	public final static int CLOSE = 0x00000010;
	public final static int HELP = 0x00000020;

	// Panel containing the buttons
	private guiPanel d_btnPanel;

	// Panel containing the dialog
	private guiPanel d_dialogPane;

	/**
	 * Holds the flag constant of the last closing action, and is reset to CANCEL each time the
	 * dialog is shown.
	 */
	protected int d_status;

	/**
	 * Window the dialog is centered on each time it is shown.
	 */
	private Window d_owner = null;

	// Event listeners
	private Vector d_listeners = new Vector();

	private JButton d_helpButton;
	private JButton d_okButton;
	private JButton d_cancelButton;
	private JButton d_closeButton;
	private JButton d_resetButton;
	private JButton d_applyButton;

	// Listener that responds to pressing the Cancel button or Escape key.
	// Derived classes may wish to override the fireButtonPressed
	// to change the default cancel processing.
	protected CancelListener d_cancelListener;
	private boolean d_minimumSizeEnabled = false;
	private boolean d_disposeAfterModal = true;
	/**
	 * Consulted before any cancel; the default accepts every cancel.
	 */
	private Predicate<guiDialog> d_validateCancel = d -> true;

	private final WaitCursorMgr d_waitCursorMgr;

	public guiDialog(Window parent) {
		this(parent, "");
	}

	public guiDialog(Window parent, String title) {
		this(parent, title, 0);
	}

	public guiDialog(Window parent, String title, int buttonFlags) {
		// Modality and size are adjusted in init; setSize(0, 0) there marks the dialog as never
		// sized, so prepareSize packs it on first show.
		super(parent, title, Dialog.DEFAULT_MODALITY_TYPE, Application.getDefaultGraphicsConfiguration());
		init(parent, buttonFlags);
		d_waitCursorMgr = new WaitCursorMgr(this);
	}

	private void init(Window parent, int mask) {
		d_owner = parent;

		setResizable(false);
		setModal(true);
		d_btnPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		d_btnPanel.setBorder(BorderFactory.createEmptyBorder(6, 7, 11, 6));
		d_dialogPane = new guiPanel(new BorderLayout());
		d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 11, 11));
		getContentPane().add(d_dialogPane, BorderLayout.CENTER);
		getContentPane().add(d_btnPanel, BorderLayout.SOUTH);

		d_cancelListener = new CancelListener();
		// Escape, the Cancel button and the window close box all go through d_cancelListener, so a
		// cancel veto covers all three paths.
		getRootPane().registerKeyboardAction(d_cancelListener,
				KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
		addWindowListener(d_cancelListener);
		// The close box must not hide the dialog directly; closing is left to CancelListener so
		// the validator and listeners run first.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		if ((mask & APPLY) != 0) {
			d_applyButton = new ApplyBtn(this);
			addButton(d_applyButton);
			// If both APPLY and OK are requested, OK is made the default button afterwards and
			// replaces Apply; OK | APPLY | CANCEL gives the order Apply, OK, Cancel with OK as
			// default.
			getRootPane().setDefaultButton(d_applyButton);
		}
		if ((mask & OK) != 0) {
			d_okButton = new OkBtn(this);
			addButton(d_okButton);
			getRootPane().setDefaultButton(d_okButton);
		}
		if ((mask & RESET) != 0) {
			d_resetButton = new ResetBtn(this);
			addButton(d_resetButton);
		}
		if ((mask & CANCEL) != 0) {
			d_cancelButton = new CancelBtn(this);
			addButton(d_cancelButton);
		}
		if ((mask & CLOSE) != 0) {
			d_closeButton = new CloseBtn(this);
			addButton(d_closeButton);
		}
		if ((mask & HELP) != 0) {
			d_helpButton = new HelpBtn(this);
			addButton(d_helpButton);
		}

		setSize(0, 0);

	}

	/**
	 * The predicate receives this dialog; returning false leaves the dialog open and skips the
	 * cancel listeners.
	 */
	public void setCancelValidator(Predicate<guiDialog> validateCancel) {

		d_validateCancel = validateCancel;

	}

	public WaitCursorMgr getWaitCursorMgr() {

		return (d_waitCursorMgr);

	}

	public void beginWaitCursor() {
		d_waitCursorMgr.beginWaitCursor();
	}

	public void beginWaitCursor(boolean loadingPopup) {
		d_waitCursorMgr.beginWaitCursor(loadingPopup);
	}

	public void beginWaitCursor(int msecondDelay) {
		d_waitCursorMgr.beginWaitCursor(msecondDelay);
	}

	public void endWaitCursor() {
		d_waitCursorMgr.endWaitCursor();
	}

	public void setDialogComponent(JComponent panel) {
		getDialogPane().add(panel, BorderLayout.CENTER);
	}
	
	/**
	 * Each component goes on its own tab inside a left-aligned flow panel with 12-pixel gaps; the
	 * arrays are paired by index, and the asserts check this only when assertions are enabled.
	 */
	public void setDialogComponents(JComponent[] panelTabs, String[] tabNames) {

		assert (panelTabs != null && tabNames != null);
		assert (panelTabs.length == tabNames.length);

		JTabbedPane tabBox = new JTabbedPane();
		for (int ii = 0; ii < panelTabs.length; ii++) {
			FlowLayout flow = new FlowLayout(FlowLayout.LEFT, 12, 12);
			guiPanel tabPanel = new guiPanel(flow);
			tabPanel.add(panelTabs[ii]);
			tabBox.add(tabNames[ii], tabPanel);
		}
		setDialogComponent(tabBox);
	}

	/**
	 * Expects a single flag; a combined value such as OK | CANCEL, or a button that was not
	 * requested, returns null. Buttons added later through setButtons or addButton are not
	 * returned.
	 */
	public JButton getButton(int type) {
		switch (type) {
		case OK:
			return d_okButton;
		case CANCEL:
			return d_cancelButton;
		case RESET:
			return d_resetButton;
		case APPLY:
			return d_applyButton;
		case HELP:
			return d_helpButton;
		case CLOSE:
			return d_closeButton;
		default:
			return null;
		}
	}

	/**
	 * Replaces every button in the row, including the standard ones built by init.
	 */
	public void setButtons(JComponent[] btns) {
		d_btnPanel.removeAll();
		for (int ii = 0; ii < btns.length; ii++)
			addButton(btns[ii]);
	}

	/**
	 * A localized Cancel button serves as the width reference: any narrower button takes that
	 * button's preferred size, both width and height, so short labels such as OK get the same
	 * width as Cancel.
	 */
	public void addButton(JComponent btn) {
		JButton testBtn = new JButton(Intl.intl("Cancel"));
		Dimension dim = testBtn.getPreferredSize();
		if (btn.getPreferredSize().getWidth() < dim.width)
			btn.setPreferredSize(dim);

		d_btnPanel.add(btn);
	}

	public guiPanel getButtonPanel() {
		return d_btnPanel;
	}

	public guiPanel getDialogPane() {
		return d_dialogPane;
	}

	public void setHelpIDString(String idString) {
	}

	/**
	 * A dialog that still has a zero size is packed. When the minimum-size mode is on, it is
	 * always packed so the preferred size can become the minimum, and any nonzero size the caller
	 * set earlier is then restored.
	 */
	public void prepareSize() {
		// if the dialog is 0 size, then we setup the window
		// for our first use.

		Dimension size = getSize();
		if (size.width == 0 || size.height == 0 || d_minimumSizeEnabled)
			pack(); // size the dialog for you first time showing.

		// When enabled, the preferred size becomes the minimum size
		if (d_minimumSizeEnabled)
			setMinimumSize(getPreferredSize());

		// Otherwise, they have called setSize to create our first size
		// so lets respect their requests.
		if (size.width != 0 && size.height != 0)
			setSize(size);

	}

	/**
	 * Status is preset to CANCEL so that a dialog hidden without any button action still reports a
	 * cancel.
	 */
	private void beginShowing() {

		// initialize to cancel in case the user closes the dialog (without
		// calling EndModal);
		d_status = CANCEL;
		prepareSize();
		setLocationRelativeTo(d_owner);
		// For a modal dialog this call blocks until the dialog is hidden, which is why doModal can
		// read d_status right after it.
		setVisible(true);
	}

	/**
	 * Initiates the display of a modeless dialog. Will return true to indicate
	 * success if dialog not already visible.
	 */
	public boolean doModeless() {
		if (isVisible())
			return false;
		setModal(false);
		beginShowing();
		return true;
	}

	/**
	 * Initiates the display of a modal dialog. Run-time modal dialogs will
	 * return execution when the dialog exits visibility.
	 *
	 * d_status will indicate the button closure mode: Close, Help, OK, Cancel,
	 * Reset or Apply
	 */
	public int doModal() {
		// d_status has been set by whichever button, key or close action hid the dialog.
		setModal(true);
		beginShowing();
		return d_status;
	}

	/**
	 * Sets the status before hiding, because the blocked doModal returns it as soon as the dialog
	 * is hidden.
	 */
	protected void endModal(int btnPress) {
		// override the setting
		this.d_status = btnPress;
		setVisible(false);
	}

	public void setDisposeAfterModal(boolean disposeAfterModal) {
		d_disposeAfterModal = disposeAfterModal;
	}

	/**
	 * Enables keeping the dialog from being resized below its minimum size.
	 */
	public void setMinimumSizeEnabled(boolean enabled) {

		// Component events have to be enabled for processComponentEvent to see resizes at all.
		if (enabled)

			enableEvents(AWTEvent.COMPONENT_EVENT_MASK);
		else
			disableEvents(AWTEvent.COMPONENT_EVENT_MASK);

		d_minimumSizeEnabled = enabled;

	}

	/**
	 * Each resize is clamped: a window dragged to 100x80 with a minimum of 300x200 is set back to
	 * 300x200, and a dimension above its minimum is left unchanged.
	 */
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);

		// Observes resize events and ensures that the size
		// is not less than the minimumSize;
		Dimension dim = getSize();
		Dimension minDim = getMinimumSize();
		if (dim.width < minDim.width)
			dim.width = minDim.width;
		if (dim.height < minDim.height)
			dim.height = minDim.height;
		setSize(dim);
	}

	/**
	 * Status Returns the last button pressed
	 */
	public int getStatus() {

		return d_status;
	}

	/**
	 * Always throws, so callers must use the two-argument overload.
	 */
	public final boolean validateData() throws Exception {

		// this must be called with a boolean parameter
		throw new Exception("No. You lose.");

	}

	/**
	 * When guiUtil.shouldValidateChild declines the content pane, the data counts as valid.
	 */
	public boolean validateData(boolean notifyUser, boolean setFocus) {

		if (!guiUtil.shouldValidateChild(d_dialogPane, 0))
			return true;

		return (d_dialogPane.validateData(notifyUser, setFocus));

	}

	public boolean isModified() {
		return d_dialogPane.isModified();
	}

	public void setModified(boolean flag) {
		d_dialogPane.setModified(flag);
	}

	public void addDlgListener(DlgListener listener) {
		d_listeners.add(listener);
	}

	public void removeDlgListener(DlgListener listener) {
		d_listeners.remove(listener);
	}

	/**
	 * Listeners are called in the order they were registered; a type that is not one of the six
	 * flags notifies nobody.
	 */
	protected void fireButtonPressed(int type) {
		for (int ii = 0; ii < d_listeners.size(); ii++) {
			DlgListener next = (DlgListener) d_listeners.get(ii);
			switch (type) {
			case OK:
				next.okPressed();
				break;
			case CANCEL:
				next.cancelPressed();
				break;
			case RESET:
				next.resetPressed();
				break;
			case APPLY:
				next.applyPressed();
				break;
			case HELP:
				next.helpPressed();
				break;
			case CLOSE:
				next.closePressed();
				break;
			}
		}
	}

	/**
	 * Every hide disposes the dialog unless disposal was turned off, including the hides done by
	 * OK, Close and cancel.
	 */
	public void setVisible(boolean bMakeVisible) {

		super.setVisible(bMakeVisible);
		if (!bMakeVisible && d_disposeAfterModal) {
			dispose();
		}
	}

	/**
	 * @return false so that it can be used in a fully qualified return
	 *         statement.
	 */
	protected boolean invalidateFld(boolean notifyUser, boolean setFocus, guiField invalidFld, String message) {

		if (notifyUser) {
			showMessageBox(message);
		}

		if (setFocus) {
			invalidFld.requestFocus();
		}

		return false;

	}

	protected void showMessageBox(String message) {
		showInvalidEntryMessage(this, message);
	}

	static public void showInvalidEntryMessage(Component parent, String msg) {
		JOptionPane.showMessageDialog(parent, msg, Intl.intl("Invalid Entry"), JOptionPane.WARNING_MESSAGE);
	}

	/**
	 * Defers the focus request until after the events already queued on the event thread.
	 */
	protected void requestFocusHack() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				requestFocus();
			}
		});
	}

	/**
	 * Each key is read separately, and a missing or non-numeric value keeps the current dimension:
	 * width "640" with no height key gives 640 by the current height. setSize runs only if at
	 * least one value parsed, and nothing happens without an application.
	 */
	public void loadPreferredSize(String widthPrefKey, String heightPrefKey) {

		if (Application.getApp() == null)
			return;

		Dimension size = getSize();
		boolean sizeRead = false;

		String val = Application.getApp().getPreference(widthPrefKey);
		if (val != null) {
			try {
				size.width = Integer.valueOf(val);
				sizeRead = true;
			} catch (Exception ex) {
			}
		}
		val = Application.getApp().getPreference(heightPrefKey);
		if (val != null) {
			try {
				size.height = Integer.valueOf(val);
				sizeRead = true;
			} catch (Exception ex) {
			}
		}

		if (sizeRead)
			setSize(size);

	}

	/**
	 * Stores the current size as decimal strings under the same keys loadPreferredSize reads.
	 */
	public void savePreferredSize(String widthPrefKey, String heightPrefKey) {

		if (Application.getApp() == null)
			return;

		Dimension size = getSize();

		Application.getApp().setPreference(widthPrefKey, Integer.toString(size.width));
		Application.getApp().setPreference(heightPrefKey, Integer.toString(size.height));
	}

	/**
	 * Demo: the first dialog replaces the standard button row with a grid row holding an extra
	 * button, glue and the existing OK and Cancel; the second uses the default row. Each prints
	 * the returned status.
	 */
	public static void main(String[] args) {

		guiDialog dlg0 = new guiDialog(null, "Extra Button", CANCEL | OK);
		dlg0.setResizable(true);
		guiLabel lbl = new guiLabel("Hello, Dialog!");
		lbl.setBorder(new LineBorder(Color.GREEN));
		lbl.setPreferredSize(new Dimension(320, 240));
		dlg0.getDialogPane().add(lbl);
		guiPanel btnPane = dlg0.getButtonPanel();
		btnPane.removeAll();
		btnPane.setLayout(new GridBagLayout());
		btnPane.setBorder(BorderFactory.createEmptyBorder(6, 12, 11, 11));
		GridBagHelper helper = new GridBagHelper(btnPane);
		JButton btn3 = new JButton("Utility...");
		helper.addRow(btn3, Box.createHorizontalGlue(), 1.0, dlg0.getButton(OK), dlg0.getButton(CANCEL));
		dlg0.getRootPane().setDefaultButton(dlg0.getButton(CANCEL));
		int status = dlg0.doModal();
		System.out.println(status);

		guiDialog dlg1 = new guiDialog(null, "No Frills", OK | APPLY | CANCEL);
		dlg1.getDialogPane().add(lbl);
		status = dlg1.doModal();
		System.out.println(status);
	}

	public static class HelpBtn extends JButton {

		private guiDialog d_dlg;

		public HelpBtn(guiDialog dlg) {
			super(Intl.intl("Help"));
			d_dlg = dlg;

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Help only notifies listeners; the status and visibility stay unchanged.
					d_dlg.fireButtonPressed(HELP);
				}
			});
		}

	}

	public static class CloseBtn extends JButton {

		private guiDialog d_dlg;

		public CloseBtn(guiDialog dlg) {
			super(Intl.intl("Close"));

			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Close skips validation and always hides the dialog.
					d_dlg.d_status = CLOSE;
					d_dlg.fireButtonPressed(CLOSE);
					// forced close
					d_dlg.setVisible(false);
				}
			});

		}
	}

	public static class CancelBtn extends JButton {
		private guiDialog d_dlg;

		public CancelBtn(guiDialog dlg) {
			super(Intl.intl("Cancel"));
			d_dlg = dlg;
			// Relies on init having created d_cancelListener before any button is built.
			addActionListener(d_dlg.d_cancelListener);

		}

	}

	public static class ResetBtn extends JButton {
		private guiDialog d_dlg;

		public ResetBtn(guiDialog dlg) {
			super("Reset");

			d_dlg = dlg;
			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reset only notifies listeners; the status and visibility stay unchanged.
					d_dlg.fireButtonPressed(RESET);
				}
			});
		}

	}

	public static class ApplyBtn extends JButton {
		private guiDialog d_dlg;

		public ApplyBtn(guiDialog dlg) {
			super(Intl.intl("Apply"));
			d_dlg = dlg;

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Invalid data shows a message and focuses the field; the status and listeners
					// are then left untouched and the dialog stays open.
					if (d_dlg.validateData(true, true)) {
						d_dlg.d_status = APPLY;
						d_dlg.fireButtonPressed(APPLY);
					}
				}
			});
		}

	}

	public static class OkBtn extends JButton {

		private guiDialog d_dlg;

		public OkBtn(guiDialog dlg) {

			super(Intl.intl("OK"));
			d_dlg = dlg;

			addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The dialog is hidden only after validation passes and the listeners have
					// run, so the listeners still see a visible dialog.
					if (d_dlg.validateData(true, true)) {
						d_dlg.d_status = OK;
						d_dlg.fireButtonPressed(OK);
						// forced close of dialog (modal)
						d_dlg.setVisible(false);
					}

				}
			});

		}

	}

	private class CancelListener extends WindowAdapter implements ActionListener {

		public void actionPerformed(ActionEvent e) {
			cancel(true);
		}

		public void windowClosing(WindowEvent e) {
			cancel(true);
		}

		/**
		 * Every caller passes true, so an accepted cancel always hides the dialog after the
		 * listeners are notified.
		 */
		private void cancel(boolean guaranteeClosure) {

			if (!d_validateCancel.test(guiDialog.this))
				return;

			d_status = CANCEL;
			fireButtonPressed(CANCEL);
			if (guaranteeClosure)
				setVisible(false);
		}

	}
}
