/*
 * Adds a component to a container using GridBagConstraints built from separate arguments.
 */
package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.Insets;

/** Adds components to a GridBagLayout container with the constraints given inline. */
public class GridBagUtil {

	public static void add(Container parent, Component c, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double weightx, double weighty) {
		// Without an anchor argument, the component is centred in its cell.
		add(parent, c, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.CENTER);
	}

	public static void add(Container parent, Component c, int x, int y, int w, int h,
			int top, int left, int bottom, int right, int fill, double weightx, double weighty, int anchor) {
		// Internal padding is always zero; the spacing comes only from the insets.
		parent.add(c, new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
				new Insets(top, left, bottom, right), 0, 0));
	}
}
