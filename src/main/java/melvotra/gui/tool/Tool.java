package melvotra.gui.tool;

/**
 * An interactive tool driven by the key and mouse events of a target (see {@link ToolManager}).
 * {@link #cancel()} ends in toolEnded(this, true) on the listeners, normal completion in toolEnded(this, false).
 */
public interface Tool extends IDeviceListener {

	/**
	 * Listeners are how the owner learns the tool ended, whether it completed or was cancelled.
	 */
	public void addToolListener(IToolListener l);

	public void removeToolListener(IToolListener l);

	/** Called when the tool becomes the current tool. */
	public void activate();

	/** Called when the tool stops being the current tool. */
	public void deactivate();

	public void cancel();

	/** Repaints what the tool draws on. */
	public void repaintSurface();
}
