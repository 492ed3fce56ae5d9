/*
 * Bundles one Swing keyboard and one Swing mouse, fixed at construction, and hands them to tools
 * through the device-manager interface.
 */
package melvotra.gui.tool;

/** The Swing keyboard and mouse. */
public class DefaultDeviceMgr implements IDeviceManager {

	private final SwingKeyboard d_keyboard;
	private final SwingMouse d_mouse;

	public DefaultDeviceMgr(SwingKeyboard keyboard, SwingMouse mouse) {
		d_keyboard = keyboard;
		d_mouse = mouse;
	}

	@Override
	public IKeyboardDevc getKeyboard() {
		return d_keyboard;
	}

	@Override
	public SwingMouse getMouse() {
		return d_mouse;
	}
}
