package melvotra.gui;

import java.util.concurrent.CopyOnWriteArrayList;

/** A status text that notifies its listeners (e.g. a {@link guiStatusBar}) when it changes. */
public class guiStatusMessage {

	/**
	 * Copy-on-write, so a listener may add or remove listeners while being notified without
	 * breaking the loop.
	 */
	private final CopyOnWriteArrayList<guiStatusMessageListener> d_listeners = new CopyOnWriteArrayList<>();

	public void addStatusListener(guiStatusMessageListener l) {
		// Adding the same listener twice still notifies it only once per message.
		d_listeners.addIfAbsent(l);
	}

	public void removeStatusListener(guiStatusMessageListener l) {
		d_listeners.remove(l);
	}

	/** @param pane the pane the message is meant for, or null */
	public void setMessage(String msg, String pane) {
		// Each call goes through the listeners as they were when the loop started.
		for (guiStatusMessageListener l : d_listeners)
			l.statusMessageChanged(msg, pane);
	}
}
