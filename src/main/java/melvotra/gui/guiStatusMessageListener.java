package melvotra.gui;

/** Listens to a {@link guiStatusMessage}. */
public interface guiStatusMessageListener {

	/** @param pane the pane the message is meant for, or null */
	public void statusMessageChanged(String newMsg, String pane);
}
