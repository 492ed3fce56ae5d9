package melvotra.gui.tool;

/** Told when a {@link Tool} ends. */
public interface IToolListener {

	/** @param canceled true if the tool was cancelled, false if it completed */
	public void toolEnded(Tool t, boolean canceled);
}
