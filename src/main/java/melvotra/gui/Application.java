package melvotra.gui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.io.File;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * The application singleton that the GUI classes consult. A program creates one at start up;
 * until then {@link #getApp()} is null.
 */
public class Application {

	/**
	 * Holds the most recently constructed Application; a second one replaces the first.
	 */
	private static Application s_app;

	private final File d_installDir;
	private final Properties d_prefs = new Properties();

	/** Creates the application and makes it the one {@link #getApp()} returns. */
	public Application(File installDir) {
		d_installDir = installDir;
		// Registered from the constructor, so the instance is visible before subclass constructors
		// finish.
		s_app = this;
	}

	/** @return the application, or null if the program has created none */
	public static Application getApp() {
		return s_app;
	}

	/** @return the configuration of the default screen, null when headless */
	public static GraphicsConfiguration getDefaultGraphicsConfiguration() {
		// Checked first because asking for the screen device throws HeadlessException when
		// headless.
		if (GraphicsEnvironment.isHeadless())
			return null;
		return GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
	}

	/** @return the directory the program is installed in */
	public File getInstallDir() {
		return d_installDir;
	}

	/** @return the preference's value, or null if unset */
	public String getPreference(String key) {
		return d_prefs.getProperty(key);
	}

	public void setPreference(String key, String value) {
		d_prefs.setProperty(key, value);
	}

	/** @return the active window, else the first showing frame, else the shared root frame of JOptionPane */
	public Window getActiveFrame() {
		Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
		if (w != null)
			return w;
		// Used when no window has focus, for example while the app is in the background.
		for (Frame f : Frame.getFrames())
			if (f.isShowing())
				return f;
		// Never null: JOptionPane supplies a hidden shared frame.
		return JOptionPane.getRootFrame();
	}

	/** @return true while a modal dialog blocks the input of the component's window */
	public boolean isInputBlocking(Component c) {
		// w is null when c is in no window; then every showing modal dialog blocks.
		Window w = (c instanceof Window) ? (Window)c : SwingUtilities.getWindowAncestor(c);
		for (Window o : Window.getWindows()) {
			if (!(o instanceof Dialog) || !((Dialog)o).isModal() || !o.isShowing())
				continue;
			Window p = w;
			// Walk w's owners: reaching o means o is w or owns it, so o does not block w.
			while (p != null && p != o)
				p = p.getOwner();
			// A showing modal dialog that is not in w's owner chain blocks it; the modality type
			// is not examined.
			if (p == null)
				return true;
		}
		return false;
	}
}
