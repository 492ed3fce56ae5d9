/*
 * Draws a placeholder for a missing image as an outline with both diagonals, in one colour.
 */
package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

/** Placeholder for a missing image: a crossed-out frame. */
public class NoIcon extends ColorIcon {

	public NoIcon(Color color, int width, int height) {
		// Passing 0 keeps the colour's alpha.
		super(color, width, height, 0);
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(d_color);
		// drawRect covers width+1 by height+1 pixels, so subtracting one keeps the outline within
		// the icon's size.
		g.drawRect(x, y, d_width - 1, d_height - 1);
		g.drawLine(x, y, x + d_width - 1, y + d_height - 1);
		g.drawLine(x, y + d_height - 1, x + d_width - 1, y);
	}
}
