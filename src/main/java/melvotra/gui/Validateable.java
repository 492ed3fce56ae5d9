package melvotra.gui;

/** Something whose entered data can be checked. */
public interface Validateable {

	/**
	 * @param notifyUser tell the user what is wrong
	 * @param setFocus move the focus to the wrong entry
	 * @return true if the data is valid
	 */
	public boolean validateData(boolean notifyUser, boolean setFocus);
}
