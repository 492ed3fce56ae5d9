package melvotra;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/** Localized texts, from the resource bundle melvotra/intl*.properties (when a program supplies one). */
public class Intl {

	/**
	 * Loaded once at class initialisation; null when no bundle is found, and intl then returns
	 * every key unchanged.
	 */
	private static final ResourceBundle s_bundle = loadBundle();

	private static ResourceBundle loadBundle() {
		try {
			return ResourceBundle.getBundle("melvotra.intl");
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/** @return the text for the key in the current locale; the key itself when there is no translation */
	public static String intl(String key) {
		if (s_bundle != null && s_bundle.containsKey(key))
			return s_bundle.getString(key);
		return key;
	}
}
