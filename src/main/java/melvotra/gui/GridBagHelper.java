package melvotra.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

/** Fills a container row by row with a GridBagLayout. */
public class GridBagHelper {

	/** Space between rows and between the components of a row */
	public static final int GAP = 5;

	private final Container d_parent;
	/**
	 * Row index for the next addRow or addFilledRow.
	 */
	private int d_row;

	/** Gives the container a GridBagLayout if it has another layout. */
	public GridBagHelper(Container parent) {
		d_parent = parent;
		if (!(parent.getLayout() instanceof GridBagLayout))
			parent.setLayout(new GridBagLayout());
	}

	/**
	 * Adds a row of components. A Number after a component is that component's weightx
	 * (weighted components fill their cell horizontally), e.g. {@code addRow(btn, glue, 1.0, ok, cancel)}.
	 */
	public void addRow(Object... items) {
		int x = 0;
		for (int i = 0; i < items.length; i++) {
			// Numbers and other non-components are skipped and take no column.
			if (!(items[i] instanceof Component))
				continue;
			// The weight must come right after its component; in addRow(label, field, 1.0), only
			// field stretches.
			double wx = (i + 1 < items.length && items[i + 1] instanceof Number) ? ((Number)items[i + 1]).doubleValue() : 0;
			// The top gap comes only after the first row, and the left gap only between
			// components.
			GridBagUtil.add(d_parent, (Component)items[i], x, d_row, 1, 1, d_row > 0 ? GAP : 0, x > 0 ? GAP : 0, 0, 0,
					wx > 0 ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE, wx, 0, GridBagConstraints.WEST);
			x++;
		}
		d_row++;
	}

	/** Adds a component that fills a whole row horizontally. */
	public void addFilledRow(Component c) {
		// REMAINDER spans the rest of the row, and weightx 1 makes it absorb extra width.
		GridBagUtil.add(d_parent, c, 0, d_row, GridBagConstraints.REMAINDER, 1, d_row > 0 ? GAP : 0, 0, 0, 0,
				GridBagConstraints.HORIZONTAL, 1, 0);
		d_row++;
	}
}
