/*
 * Runs a Swing dialog with OK and Cancel buttons through real modal sessions. It checks the result
 * doModal returns, which listener callbacks fire, and when validation keeps the dialog open. modal
 * schedules the scripted action on the event thread only after the dialog has opened, and limits
 * each run to ten seconds. d_calls collects callbacks from every dialog made in one test, so later
 * assertions see the whole sequence. Every test is skipped when no display is available.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Dialog with a button bar. */
class guiDialogTest {
	/**
	 * Listener callbacks in order. With JUnit's default per-method instances, each test starts
	 * with an empty list.
	 */
	private final List<String> d_calls = new ArrayList<>();

	@BeforeAll
	static void needsDisplay() {
		// Opening windows requires a display, so the whole class is skipped on a headless system.
		assumeFalse(GraphicsEnvironment.isHeadless());
	}

	/** A pane whose data is invalid while {@code valid[0]} is false. */
	static guiPanel pane(boolean[] valid) {
		return new guiPanel() {
			public boolean validateData(boolean notifyUser, boolean setFocus) {
				// Reads the shared array, so the caller can make the pane valid while the dialog
				// is open.
				return valid[0];
			}
		};
	}

	private guiDialog newDialog() {
		guiDialog d = new guiDialog(null, "test", guiDialog.OK | guiDialog.CANCEL);
		d.addDlgListener(new DlgListener() {
			public void okPressed() { d_calls.add("ok"); }
			public void cancelPressed() { d_calls.add("cancel"); }
		});
		return d;
	}

	/** Runs doModal; once the dialog shows, {@code action} runs on the event thread. */
	static int modal(guiDialog d, Consumer<guiDialog> action) {
		d.addWindowListener(new WindowAdapter() {
			public void windowOpened(WindowEvent e) {
				// Queued with invokeLater so the action runs after the opening event has finished.
				SwingUtilities.invokeLater(() -> action.accept(d));
			}
		});
		// The preemptive timeout runs doModal on another thread and fails the test if it has not
		// returned within ten seconds.
		return assertTimeoutPreemptively(Duration.ofSeconds(10), () -> d.doModal());
	}

	@Test
	void buttonsResultsAndValidation() {
		guiDialog d = newDialog();
		assertNotNull(d.getButton(guiDialog.OK));
		assertNotNull(d.getButton(guiDialog.CANCEL));
		assertNull(d.getButton(guiDialog.APPLY));
		// Only the requested buttons are created, so there are two.
		assertEquals(2, d.getButtonPanel().getComponentCount());
		assertSame(d.getButton(guiDialog.OK), d.getRootPane().getDefaultButton());
		assertEquals(guiDialog.OK, modal(d, x -> x.getButton(guiDialog.OK).doClick()));
		assertEquals(List.of("ok"), d_calls);

		assertEquals(guiDialog.CANCEL, modal(newDialog(), x -> x.getButton(guiDialog.CANCEL).doClick()));
		// An Escape key press on the root pane ends with Cancel, as does a window-closing event.
		assertEquals(guiDialog.CANCEL, modal(newDialog(), x -> x.getRootPane().dispatchEvent(new KeyEvent(x.getRootPane(),
				KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_ESCAPE, KeyEvent.CHAR_UNDEFINED))));
		assertEquals(guiDialog.CANCEL, modal(newDialog(), x -> x.dispatchEvent(new WindowEvent(x, WindowEvent.WINDOW_CLOSING))));
		assertEquals(List.of("ok", "cancel", "cancel", "cancel"), d_calls);

		// invalid pane: OK keeps the dialog open; once valid, OK closes it
		boolean[] valid = { false };
		guiDialog v = newDialog();
		v.setDialogComponent(pane(valid));
		// The first click is refused while the pane is invalid and records no "ok". The second
		// click, made after the pane becomes valid, closes the dialog with OK.
		assertEquals(guiDialog.OK, modal(v, x -> {
			x.getButton(guiDialog.OK).doClick();
			assertTrue(x.isVisible());
			valid[0] = true;
			x.getButton(guiDialog.OK).doClick();
		}));
		assertEquals(List.of("ok", "cancel", "cancel", "cancel", "ok"), d_calls);
	}

	@Test
	void cancelValidatorKeepsDialogOpenOnTitleBarClose() {
		boolean[] allow = { false }, open = { false };
		guiDialog d = newDialog();
		// The cancel validator decides whether a close from the title bar may go ahead, and it is
		// consulted on each close.
		d.setCancelValidator(x -> allow[0]);
		assertEquals(guiDialog.CANCEL, modal(d, x -> {
			x.dispatchEvent(new WindowEvent(x, WindowEvent.WINDOW_CLOSING));
			// Visibility is read before the close is allowed, to show that the first close was
			// refused.
			open[0] = x.isVisible();
			allow[0] = true;
			x.dispatchEvent(new WindowEvent(x, WindowEvent.WINDOW_CLOSING));
		}));
		assertTrue(open[0]);
		// Only the allowed close fires cancelPressed.
		assertEquals(List.of("cancel"), d_calls);
	}

	@Test
	void invalidPaneOnHiddenTabStillBlocksOk() {
		boolean[] valid = { false };
		guiDialog d = newDialog();
		// The invalid pane sits on the second tab, which is not shown, yet validateData still
		// checks it.
		d.setDialogComponents(new JComponent[] { new guiLabel("a"), pane(valid) }, new String[] { "A", "B" });
		assertFalse(d.validateData(false, false));
		valid[0] = true;
		assertTrue(d.validateData(false, false));
		// The dialog is never shown modally here, so it is disposed to release its window.
		d.dispose();
	}
}
