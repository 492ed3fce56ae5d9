/*
 * Stand-in for the Windows API (native window handles) that these machines lack: it finds no window handle.
 */
package melvotra.util;

import java.awt.Component;

/** Windows window handles. */
public final class Win32Native {
	private Win32Native() {}

	/** The HWND of the component's window; 0 here (none), so callers skip their native call. */
	public static long findHwnd(final Component comp) {
		return 0;
	}
}
