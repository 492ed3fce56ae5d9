/*
 * Tests guiUtil helpers: scaling an IImage to a target size under filters with a cache, icons for
 * material attributes, and toolbar buttons and radio menu items built from actions. It also covers
 * stripping and restoring listeners, and formatting error and text strings. Images are checked by
 * painting icons into ARGB buffers and reading single pixels.
 */
package melvotra.gui;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;

import org.junit.jupiter.api.Test;

import melvotra.gui.guiUtil.ImageFilter;
import melvotra.image.IImage;
import melvotra.io.streamsrc.IStreamSrc;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;

/** Images and icons; controls from actions, muted listeners, text formatting. */
class guiUtilTest {

	/** A 40x20 opaque red image. */
	static IImage redImage() {
		// 40x20, twice as wide as high, so the aspect-ratio results below are easy to predict;
		// getSource returns null.
		return new IImage() {
			public BufferedImage toBufferedImage() {
				BufferedImage b = new BufferedImage(40, 20, BufferedImage.TYPE_INT_ARGB);
				Graphics g = b.getGraphics();
				g.setColor(Color.RED);
				g.fillRect(0, 0, 40, 20);
				return b;
			}
			public String getFilename() { return "red.png"; }
			public IStreamSrc getSource() { return null; }
		};
	}

	static BufferedImage paint(Icon ico) {
		// Paints at 0,0, so pixel coordinates in the result match those of the icon.
		BufferedImage b = new BufferedImage(ico.getIconWidth(), ico.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
		ico.paintIcon(null, b.getGraphics(), 0, 0);
		return b;
	}

	static IMatAttrs attrs(Texture tex, Color col) {
		return new IMatAttrs() {
			public Texture getTexture(MatChannel ch) { return tex; }
			public Color getColor(MatChannel ch) { return col; }
		};
	}

	@Test
	void scaledFilteredCachedImagesAndMaterialSwatches() {
		IImage img = redImage();
		// Height -1 keeps the aspect ratio: 40x20 scaled to width 20 gives height 10.
		Image[] wide = guiUtil.getImages(img, 20, -1, ImageFilter.NORMAL);
		assertEquals(20, wide[0].getWidth(null));
		assertEquals(10, wide[0].getHeight(null));

		// Fitting 40x20 into 30x30 gives a 30-wide, 15-high picture. Row 3 is expected to be fully
		// transparent and the middle row red.
		Image[] box = guiUtil.getImages(img, 30, 30, ImageFilter.NORMAL, ImageFilter.DISABLED);
		BufferedImage n = paint(new ImageIcon(box[0])), d = paint(new ImageIcon(box[1]));
		assertEquals(30, n.getHeight());
		assertEquals(0, n.getRGB(15, 3) >>> 24); // letterbox band
		assertEquals(Color.RED.getRGB(), n.getRGB(15, 15));
		Color grey = new Color(d.getRGB(15, 15), true);
		// The disabled filter is expected to give an opaque grey, with equal red, green and blue.
		assertTrue(grey.getRed() == grey.getGreen() && grey.getGreen() == grey.getBlue() && grey.getAlpha() == 255);
		Image[] again = guiUtil.getImages(img, 30, 30, ImageFilter.NORMAL, ImageFilter.DISABLED);
		// A repeat request with the same arguments returns the same Image instances, not new ones.
		assertSame(box[0], again[0]);
		assertSame(box[1], again[1]);

		Texture tex = new Texture();
		tex.image = img;
		Icon texIcon = guiUtil.getIcons(() -> attrs(tex, Color.BLUE), 30, 30, 0, ImageFilter.NORMAL)[0];
		// A material with a texture is drawn from the texture's image, so the icon shares the
		// cached 30x30 image from above.
		assertSame(box[0], ((ImageIcon)texIcon).getImage());
		Icon colIcon = guiUtil.getIcons(() -> attrs(null, Color.BLUE), 16, -1, 0, ImageFilter.NORMAL)[0];
		// With no texture the colour becomes a ColorIcon; with width 16 and height -1 it is
		// expected to be 16 high, with blue at its centre.
		assertTrue(colIcon instanceof ColorIcon);
		assertEquals(16, colIcon.getIconHeight());
		assertEquals(Color.BLUE.getRGB(), paint(colIcon).getRGB(8, 8));
	}

	static class Sel extends SelectableAction {
		Sel(String name) { super(name, false, null); }
		public void actionPerformed(ActionEvent e) {}
	}

	@Test
	void controlsFromActionsAndMutedListeners() {
		Icon ico = new ColorIcon(Color.GREEN, 16, 16, 0), off = new NoIcon(Color.GRAY, 16, 16);
		Sel act = new Sel("Zoom");
		act.putValue(Action.SMALL_ICON, ico);
		// The disabled icon is taken from the action under this string key.
		act.putValue("guiAction.DISABLED_ICON", off);
		JButton b = guiUtil.createToolbarButton(act);
		// The toolbar button shows no text; the action's name becomes the tooltip.
		assertEquals("", b.getText());
		assertEquals("Zoom", b.getToolTipText());
		assertSame(off, b.getDisabledIcon());

		Sel a1 = new Sel("One"), a2 = new Sel("Two");
		JMenu menu = new JMenu("m");
		// The two items act as a radio group: clicking one deselects the other, and each action's
		// selected state follows its item.
		guiUtil.addMEMenuItems(menu, a1, a2);
		JRadioButtonMenuItem i1 = (JRadioButtonMenuItem)menu.getItem(0), i2 = (JRadioButtonMenuItem)menu.getItem(1);
		assertEquals("Two", i2.getText());
		i1.doClick();
		assertTrue(a1.isSelected() && !a2.isSelected());
		i2.doClick();
		assertTrue(!a1.isSelected() && a2.isSelected() && !i1.isSelected());

		List<String> heard = new ArrayList<>();
		JButton btn = new JButton("b");
		btn.addActionListener(e -> heard.add("action"));
		IListenerStripper s = guiUtil.stripListeners(btn);
		// While stripped, the click reaches no listener; after restore the second click is heard,
		// so the list holds exactly one entry.
		btn.doClick();
		s.restore();
		btn.doClick();
		assertEquals(List.of("action"), heard);

		// a JCheckBox passed as a Component also loses its change listeners
		JCheckBox cb = new JCheckBox();
		cb.addChangeListener(e -> heard.add("change"));
		// The cast selects the Component overload, which is expected to remove change listeners as
		// well.
		s = guiUtil.stripListeners((java.awt.Component)cb);
		cb.setSelected(true);
		assertEquals(List.of("action"), heard);
		s.restore();
		cb.setSelected(false);
		assertEquals("change", heard.get(heard.size() - 1));
	}

	@Test
	void formatErrorAndText() {
		Exception err = new RuntimeException("wrapper", new IllegalStateException("boom"));
		// Only the innermost cause is shown, as its simple class name and message, after the
		// heading and a newline.
		assertEquals("Saving failed\nCause: IllegalStateException: boom", guiUtil.formatError("Saving failed", err));
		// A null heading and a cause without a message leave just the class name.
		assertEquals("Cause: NullPointerException", guiUtil.formatError(null, new NullPointerException()));

		java.awt.FontMetrics fm = new JButton().getFontMetrics(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 12));
		String s = "abcdefghij";
		// Text that fits is returned as the same instance.
		assertSame(s, guiUtil.formatText(fm, s, fm.stringWidth(s)));
		String cut = guiUtil.formatText(fm, s, fm.stringWidth("abcd"));
		// In a monospaced font, the width of four characters holds three characters plus the
		// ellipsis.
		assertEquals("abc\u2026", cut);
		// When not even the ellipsis fits, the result is empty.
		assertEquals("", guiUtil.formatText(fm, s, 1));
	}
}
