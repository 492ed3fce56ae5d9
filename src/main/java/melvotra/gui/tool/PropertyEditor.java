package melvotra.gui.tool;

/** A tool with properties the user can edit. */
public interface PropertyEditor {

	/** Lets the user edit the properties (e.g. in a dialog). */
	public void editProperties();
}
