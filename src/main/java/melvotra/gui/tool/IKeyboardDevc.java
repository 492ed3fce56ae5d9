package melvotra.gui.tool;

/** Keyboard device
* @see KeyEvent For the key codes
*/
public interface IKeyboardDevc
{
	/** the press history of the given key.
	* @param key from KeyEvents - a KeyEvent.VK_ value.
	* TODO : add a method `processEvents(EventTime)` for keeping a keyboard history.
	* I.e. presses and releases w/ times.
	* TODO : use a byte[] or ByteBuffer instead? Or not? Should include all `KeyEvent.VK_` values
	* or stop using KeyEvent?
	*/
	public ButtonHistory getHistory(int key);
	
	/**
	 * Needs getHistory to return a non-null history, even for a key never pressed.
	 */
	public default boolean isPressed(int key) {
		return getHistory(key).isPressed;
	}
}
