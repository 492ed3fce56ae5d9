package melvotra.gui;

/** Something whose contents the user can modify. */
public interface Modifiable {

	public boolean isModified();

	/**
	 * Passing false marks the contents as unchanged.
	 */
	public void setModified(boolean flag);
}
