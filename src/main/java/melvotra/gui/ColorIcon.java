package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

/** A swatch of one colour. */
public class ColorIcon implements Icon {

	protected final Color d_color;
	protected final int d_width, d_height;

	/** @param onlyDiffuse non-zero: paint the colour opaque, dropping its alpha */
	public ColorIcon(Color color, int width, int height, int onlyDiffuse) {
		// The one-argument Color constructor ignores the alpha bits, so the colour becomes opaque.
		d_color = (onlyDiffuse != 0) ? new Color(color.getRGB()) : color;
		d_width = width;
		d_height = height;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(d_color);
		g.fillRect(x, y, d_width, d_height);
	}

	@Override
	public int getIconWidth() {
		return d_width;
	}

	@Override
	public int getIconHeight() {
		return d_height;
	}
}
