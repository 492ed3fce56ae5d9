/*
 * Tests the tool stack of ToolManager. A root tool is made current, a second tool is pushed over
 * it by its button or by setCurrentTool, and control returns to the root when that tool ends or is
 * canceled. RecTool logs its activations and input, and reports its end to the manager's listeners
 * through toolEnded, which is how the manager learns that a tool is done. The tests also check
 * that mouse and key events on the target go to the current tool and update the keyboard and mouse
 * state exposed by getDevices.
 */
package melvotra.gui.tool;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import melvotra.gui.ColorIcon;
import melvotra.gui.DecoratedIcon;

/** Tool stack with SwingKeyboard. */
class ToolManagerTest {

	/** Records its calls; end(canceled) ends it as a real tool would. */
	static class RecTool extends MouseAdapter implements Tool {
		/**
		 * Read by the assertions in order, so the order of entries matters.
		 */
		final List<String> calls = new ArrayList<>();
		/**
		 * Filled by the manager through addToolListener; end notifies each of these.
		 */
		final List<IToolListener> listeners = new ArrayList<>();
		public void addToolListener(IToolListener l) { listeners.add(l); }
		public void removeToolListener(IToolListener l) { listeners.remove(l); }
		public void activate() { calls.add("activate"); }
		public void deactivate() { calls.add("deactivate"); }
		/**
		 * Canceling is reported as an end with canceled set to true.
		 */
		public void cancel() { end(true); }
		public void repaintSurface() {}
		public void keyTyped(KeyEvent e) {}
		public void keyPressed(KeyEvent e) { calls.add("key " + e.getKeyCode()); }
		public void keyReleased(KeyEvent e) {}
		public void mousePressed(MouseEvent e) { calls.add("press " + e.getX()); }
		void end(boolean canceled) {
			// Loops over a copy, so a listener that removes itself during toolEnded does not
			// disturb the loop.
			for (IToolListener l : new ArrayList<>(listeners)) l.toolEnded(this, canceled);
		}
	}

	/** Key events reach a component only through the focus owner; this delivers them as AWT would. */
	static class Target extends JPanel {
		void key(int id, long when) {
			// Calls processKeyEvent directly, without focus, with key code VK_A (65) and character
			// 'a'.
			processKeyEvent(new KeyEvent(this, id, when, 0, KeyEvent.VK_A, 'a'));
		}
	}

	@Test
	void modalToolOverRootGetsEventsAndPopsBack() {
		Target target = new Target();
		ToolManager tm = new ToolManager(target);
		RecTool root = new RecTool(), modal = new RecTool();
		tm.addTool(root, "Select", "select things", null);
		tm.addTool(modal, "Measure", "measure a distance", null, true, null);
		assertEquals("Select", tm.getToolbarButton(root).getText());
		assertEquals("Measure", tm.getMenuItem(modal).getText());
		assertEquals("measure a distance", tm.getToolAction(modal).getValue(Action.SHORT_DESCRIPTION));

		tm.setCurrentTool(root);
		assertTrue(tm.getToolbarButton(root).isSelected());
		// The click makes the second tool current while root stays the root tool; button and menu
		// selection follow the current tool.
		tm.getToolbarButton(modal).doClick();
		assertSame(modal, tm.getCurrentTool());
		assertSame(root, tm.getRootTool());
		assertTrue(tm.getMenuItem(modal).isSelected() && !tm.getToolbarButton(root).isSelected());

		target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 1000, MouseEvent.BUTTON1_DOWN_MASK, 7, 9, 1,
				false, MouseEvent.BUTTON1));
		target.key(KeyEvent.KEY_PRESSED, 1234);
		// The mouse press at x=7 and the key 65 went to the current tool; root's log below shows
		// neither.
		assertEquals(List.of("activate", "press 7", "key 65"), modal.calls);
		IKeyboardDevc kb = tm.getDevices().getKeyboard();
		assertTrue(kb.isPressed(KeyEvent.VK_A) && !kb.isPressed(KeyEvent.VK_B));
		// The keyboard history stores the event's timestamp, 1234, as the last press time.
		assertEquals(1234, kb.getHistory(KeyEvent.VK_A).lastPressed);
		target.key(KeyEvent.KEY_RELEASED, 1300);
		assertFalse(kb.isPressed(KeyEvent.VK_A));
		assertEquals(1300, kb.getHistory(KeyEvent.VK_A).lastReleased);
		// No release followed the press at time 1000, so button 1 is still recorded as pressed.
		assertTrue(tm.getDevices().getMouse().getHistory(MouseEvent.BUTTON1).isPressed);

		// A normal end pops back to root, which was deactivated on the push and is activated
		// again.
		modal.end(false);
		assertSame(root, tm.getCurrentTool());
		assertEquals(List.of("activate", "deactivate", "activate"), root.calls);
		assertEquals("deactivate", modal.calls.get(modal.calls.size() - 1));
		assertTrue(tm.getToolbarButton(root).isSelected() && !tm.getMenuItem(modal).isSelected());
		target.dispatchEvent(new MouseEvent(target, MouseEvent.MOUSE_PRESSED, 2000, 0, 3, 4, 1, false, MouseEvent.BUTTON3));
		// Index 3 follows root's three activation entries, so the press at x=3 reached root.
		assertEquals("press 3", root.calls.get(3));
	}

	@Test
	void stickyModalToolStaysUntilCancelled() {
		ToolManager tm = new ToolManager(new JPanel());
		RecTool root = new RecTool(), modal = new RecTool();
		Icon ico = new ColorIcon(Color.RED, 16, 16, 0);
		tm.addTool(root, "Select", "", null);
		tm.addTool(modal, "Move", "", ico, true, null);
		tm.setCurrentTool(root);
		// The extra true makes the tool sticky, as the test's name describes.
		tm.setCurrentTool(modal, true);
		AbstractButton b = tm.getToolbarButton(modal);
		for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
			b.dispatchEvent(new MouseEvent(b, id, 0, 0, 2, 2, 1, false, MouseEvent.BUTTON1));
		assertTrue(b.getIcon() instanceof DecoratedIcon && b.isSelected()); // the pin image is missing: no decoration
		BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);
		b.getIcon().paintIcon(b, img.getGraphics(), 0, 0);
		// The corner pixel is the plain red of the icon, so nothing was drawn over it.
		assertEquals(Color.RED.getRGB(), img.getRGB(15, 15));

		modal.end(false);
		// A normal end leaves a sticky tool current; only cancelCurrentTool returns to root and
		// restores the plain icon.
		assertSame(modal, tm.getCurrentTool());
		tm.cancelCurrentTool();
		assertSame(root, tm.getCurrentTool());
		assertSame(ico, b.getIcon());
	}
}
