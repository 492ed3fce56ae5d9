package melvotra.gui.tool;

/** Press state of a key or mouse button, with the event times of its last press and release. */
public class ButtonHistory {

	public boolean isPressed;
	/**
	 * Event times from InputEvent.getWhen(); they stay 0 until the first press or release.
	 */
	public long lastPressed;
	public long lastReleased;
}
