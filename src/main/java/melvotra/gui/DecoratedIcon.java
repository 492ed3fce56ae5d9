package melvotra.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** An icon with a small decoration painted in one of its corners; a null decoration paints the base only. */
public class DecoratedIcon implements Icon {

	public static final int TOP_LEFT = 0;
	public static final int TOP_RIGHT = 1;
	public static final int BOTTOM_LEFT = 2;
	public static final int BOTTOM_RIGHT = 3;

	private final Icon d_base;
	private final Icon d_decoration;
	private final int d_corner;

	/** @param corner TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT or BOTTOM_RIGHT */
	public DecoratedIcon(Icon base, Icon decoration, int corner) {
		d_base = base;
		d_decoration = decoration;
		d_corner = corner;
	}

	public Icon getBase() {
		return d_base;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		d_base.paintIcon(c, g, x, y);
		if (d_decoration == null)
			return;
		// Right corners align the right edges. For example, a base 16 wide and a decoration 6 wide
		// give dx 10. Values other than the four constants paint at top-left.
		int dx = (d_corner == TOP_RIGHT || d_corner == BOTTOM_RIGHT) ? getIconWidth() - d_decoration.getIconWidth() : 0;
		int dy = (d_corner == BOTTOM_LEFT || d_corner == BOTTOM_RIGHT) ? getIconHeight() - d_decoration.getIconHeight() : 0;
		d_decoration.paintIcon(c, g, x + dx, y + dy);
	}

	@Override
	public int getIconWidth() {
		// The size is the base's alone; a larger decoration gets negative offsets and spills
		// outside.
		return d_base.getIconWidth();
	}

	@Override
	public int getIconHeight() {
		return d_base.getIconHeight();
	}
}
