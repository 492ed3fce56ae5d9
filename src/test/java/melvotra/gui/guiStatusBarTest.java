/*
 * Tests guiStatusBar layout and text: pane widths given as fixed pixels or negative weights,
 * messages set per pane or fed from a guiStatusMessage, and removal of panes together with the
 * separators between them.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;

import javax.swing.JLabel;
import javax.swing.JSeparator;

import org.junit.jupiter.api.Test;

/** Status bar. */
class guiStatusBarTest {

	private static String text(guiStatusBar bar, int pane) {
		return ((JLabel)bar.getPane(pane)).getText();
	}

	@Test
	void widthsMessagesListenerAndRemoval() {
		// 100 is a fixed pixel width; -1 and -3 share the width left over. Pane 2 should therefore
		// get three times pane 1's extra width beyond the preferred size.
		guiStatusBar bar = new guiStatusBar(new double[] { 100, -1, -3 });
		bar.setSize(800, 30);
		bar.doLayout();
		assertEquals(100, bar.getPane(0).getWidth());
		int pref = bar.getPane(1).getPreferredSize().width;
		double extra1 = bar.getPane(1).getWidth() - pref, extra2 = bar.getPane(2).getWidth() - pref;
		// Compares only the extra width beyond the preferred size, with a 5% tolerance for
		// rounding.
		assertEquals(3.0, extra2 / extra1, 0.05);

		bar.setMessage(1, "x=3");
		assertEquals("x=3", text(bar, 1));
		bar.clearMessages();
		// A cleared pane holds a single space, not empty text.
		assertEquals(" ", text(bar, 1));

		guiStatusMessage msg = new guiStatusMessage();
		bar.setStatusMessage(msg);
		msg.setMessage("hello", "0");
		assertEquals("hello", text(bar, 0));
		bar.setStatusMessage(null);
		msg.setMessage("gone", null);
		// After detaching with null, later messages no longer reach pane 0.
		assertEquals("hello", text(bar, 0));

		// panes and separators stay paired after removing the first pane
		JLabel last = (JLabel)bar.getPane(2);
		assertTrue(bar.removePane(0));
		// Three panes plus two separators drop to three components: pane, separator, pane.
		assertEquals(3, bar.getComponentCount());
		assertTrue(bar.getComponent(1) instanceof JSeparator);
		assertTrue(bar.removePane(last));
		assertEquals(1, bar.getComponentCount());
		assertFalse(bar.removePane(1));
	}

	@Test
	void oneFillPanePerInitialText() {
		guiStatusBar bar = new guiStatusBar(new String[] { "ready", "", "x=0" });
		// Three text panes plus the two separators between them.
		assertEquals(5, bar.getComponentCount());
		assertEquals("ready", text(bar, 0));
		assertEquals(" ", text(bar, 1));
		assertEquals("x=0", text(bar, 2));
	}
}
