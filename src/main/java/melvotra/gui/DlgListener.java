package melvotra.gui;

/** Listens to the buttons of a {@link guiDialog}. */
public interface DlgListener {

	/**
	 * All methods default to doing nothing, so listeners override only the buttons they need.
	 */
	public default void okPressed() {}

	public default void cancelPressed() {}

	public default void resetPressed() {}

	public default void applyPressed() {}

	public default void helpPressed() {}

	public default void closePressed() {}
}
