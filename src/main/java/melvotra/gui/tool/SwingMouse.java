/*
 * Tracks, for each mouse button, whether it is down and when it was last pressed and released,
 * using the event times of Swing press and release events. Callers read this state through
 * getHistory.
 */
package melvotra.gui.tool;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

/** Mouse device fed by Swing mouse events, the counterpart of {@link SwingKeyboard}
*/
public class SwingMouse extends MouseAdapter
{
	/**
	 * Shared empty history for buttons never seen: not pressed, both times 0. Every such query
	 * gets this same object, so a change to it would show for all unseen buttons.
	 */
	private static final ButtonHistory DEF_HISTORY = new ButtonHistory();

	private final Map<Integer, ButtonHistory> d_pressedBtns;

	public SwingMouse() {
		d_pressedBtns = new HashMap<Integer, ButtonHistory>();
	}

	/** @param button a MouseEvent.BUTTON value */
	public ButtonHistory getHistory(int button) {
		return d_pressedBtns.getOrDefault(button, DEF_HISTORY);
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// Either event may be the first one seen for a button, so both handlers create the entry
		// on demand. Entries are never removed.
		final ButtonHistory history = d_pressedBtns.computeIfAbsent(e.getButton(),
			c -> new ButtonHistory());
		history.isPressed = true;
		history.lastPressed = e.getWhen();
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		final ButtonHistory history = d_pressedBtns.computeIfAbsent(e.getButton(),
			c -> new ButtonHistory());
		history.isPressed = false;
		history.lastReleased = e.getWhen();
	}
}
