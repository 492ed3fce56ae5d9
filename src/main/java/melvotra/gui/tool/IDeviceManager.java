package melvotra.gui.tool;

/** The input devices whose state tools can query. */
public interface IDeviceManager {

	public IKeyboardDevc getKeyboard();

	/**
	 * Returns the concrete SwingMouse, so callers can read button histories directly.
	 */
	public SwingMouse getMouse();
}
