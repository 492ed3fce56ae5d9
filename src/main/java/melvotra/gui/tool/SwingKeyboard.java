/*
 * Tracks keyboard state from Swing key events: keyPressed and keyReleased update one ButtonHistory
 * per key code in a map, and getHistory reads it back, falling back to a shared default for keys
 * never seen.
 */
package melvotra.gui.tool;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.Map;

/** Keyboard device fed by Swing key events
*/
public class SwingKeyboard extends KeyAdapter implements IKeyboardDevc
{
	/**
	 * Returned for any key code with no map entry; it is never stored in the map.
	 */
	private static final ButtonHistory DEF_HISTORY = new ButtonHistory();
	
	private final Map<Integer, ButtonHistory> d_pressedKeys;
	
	public SwingKeyboard() {
		d_pressedKeys = new HashMap<Integer, ButtonHistory>();
	}
	
	@Override
	public ButtonHistory getHistory(int key) {
		return d_pressedKeys.getOrDefault(key, DEF_HISTORY);
	}
	
	@Override
	public void keyPressed(KeyEvent e) {
		// The first event for a key code creates its entry, which later events update in place.
		final ButtonHistory history = d_pressedKeys.computeIfAbsent(e.getKeyCode(),
			c -> new ButtonHistory());
		history.isPressed = true;
		history.lastPressed = e.getWhen();
	}
	
	@Override
	public void keyReleased(KeyEvent e) {
		// A release with no earlier press still creates an entry.
		final ButtonHistory history = d_pressedKeys.computeIfAbsent(e.getKeyCode(),
			c -> new ButtonHistory());
		history.isPressed = false;
		history.lastReleased = e.getWhen();
	}
}
