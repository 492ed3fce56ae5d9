package melvotra.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.ImageObserver;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.Arrays;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileFilter;

import melvotra.Intl;
import melvotra.image.IImage;
import melvotra.scene3d.geom.IMatAttrs;
import melvotra.scene3d.geom.IMaterial;
import melvotra.scene3d.geom.MatChannel;
import melvotra.scene3d.geom.Texture;
import melvotra.util.Pair;

/**
 * Collection of GUI-related utilities.
 *
 */
public class guiUtil {
	public static final GrayFilter DISABLED_FILTER = new GrayFilter(true, 50);

	/**
	 * Cache of loaded {@link Image Images}, keyed by source, filter and requested size.
	 */
	private static final HashMap<ImageKey, WeakReference<Image>> s_images = new HashMap<>();
	private static final WeakHashMap<IImage, WeakReference<BufferedImage>> s_imageCache = new WeakHashMap<>();

	public static Image loadImage(String name) {
		// Negative width and height load the resource at its original size, with no copy.
		return loadImages(name, -1, -1, ImageFilter.NORMAL)[0];
	}

	/**
	 * Loads the specified images with the specified width and height. The given filters are applied to the images to produce a set of images with the
	 * appropriate characteristics. For instance, passed {@link ImageFilter#NORMAL} and {@link ImageFilter#DISABLED} will return a pair of images including a
	 * normal version and a disabled (grayed out) version. If the width/height parameters are {@code <= 0}, the resource will not be scaled in the
	 * appropriate direction. If both are above 0, output image dimensions will equal those parameters, otherwise the original aspect ratio is preserved. If
	 * both parameters are negative, the image data is not copied and original size is used.
	 *
	 * @param name
	 *            Resource path
	 * @param width
	 *            Requested width, or negative
	 * @param height
	 *            Requested height, or negative
	 * @param filters
	 *            Filter list describing output list
	 * @return One image per filter, or {@code null} entries if the resource could not be loaded.
	 */
	public static Image[] loadImages(String name, int width, int height,
			ImageFilter... filters) {
		return loadImages(name, new IImageRetriever<String>() {
			@Override
			public BufferedImage getImage(String t) throws IOException {
				return forceImageLoad(t);
			}
		}, width, height, filters);
	}

	private static <T> Image[] loadImages(T description,
			IImageRetriever<T> imageRetriever, int width, int height,
			ImageFilter... filters) {
		// The whole lookup-and-load runs under one lock, so concurrent callers for the same key
		// load the resource once and then share the cached result.
		synchronized (s_images) {
			Image original = null;
			Image[] ret = new Image[filters.length];
			for (int i = 0; i < filters.length; i++) {
				try {
					ImageKey key = new ImageKey(description, filters[i], width, height);
					WeakReference<Image> ref = s_images.get(key);
					Image img = (ref == null) ? null : ref.get();
					if (img == null) {
						//Load the original image, if needed
						if (original == null) {
							//Check if original is around
							ImageKey origKey = new ImageKey(description, ImageFilter.NORMAL, width, height);
							ref = s_images.get(origKey);
							original = (ref == null) ? null : ref.get();

							//Fetch if neither are present
							if (original == null) {
								// A freshly loaded original is only cached under the NORMAL key
								// when NORMAL is one of the requested filters.
								original = resizeImage(imageRetriever.getImage(description), width, height);
							}
						}
						assert original != null;

						img = filterImage(original, key.filter);
						// Entries are weakly held, so an image no longer referenced elsewhere can
						// be collected and will be reloaded on the next request.
						s_images.put(key, new WeakReference<>(img));
					}
					ret[i] = img;
				} catch (Exception e) {
					ret[i] = null;
					//If we can't load an image, just deal with it. This usually means the
					//icon definition is wrong or something.
				}
			}
			return ret;
		}
	}

	private static BufferedImage forceImageLoad(String path) throws IOException {
		// The path is made absolute so it is resolved from the classpath root rather than this
		// class's package.
		if (!path.startsWith("/"))
			path = "/" + path;
		URL rsc = guiUtil.class.getResource(path);
		if (rsc == null) throw new FileNotFoundException(path);
		return ImageIO.read(rsc);
	}

	private static Image resizeImage(BufferedImage img, int width, int height)
			throws IOException {
		//Scale the image
		final int imgIW = img.getWidth();
		final int imgIH = img.getHeight();
		// When neither dimension asks for a change, the loaded image itself is returned without
		// copying. This covers the -1/-1 case.
		if ((width <= 0 || imgIW == width) && (height <= 0 || imgIH == height))
			return img; //Image already satisfies requirements

		int targWidth, targHeight;
		if (width > 0 && height > 0) {
			targWidth = width;
			targHeight = height;
		} else if (width > 0) {
			targWidth = width;
			// Only the width is given, so the height follows the source ratio. Example: a 64x32
			// image with width 16 gives height round(16 * 0.5) = 8.
			targHeight = Math.round(targWidth * ((float)imgIH / imgIW));
		} else {
			assert (height > 0);
			//Transpose of width
			targHeight = height;
			targWidth = Math.round(targHeight * ((float)imgIW / imgIH));
		}
		double wWidth = targWidth;
		double wHeight = targHeight;

		//Compute the extents such that the aspect ratio is maintained
		final double scaleX = wWidth / imgIW;
		final double scaleY = wHeight / imgIH;
		// The smaller factor is used so the whole image fits inside the target box. A mismatched
		// aspect ratio leaves transparent bars instead of distorting the image.
		double scale = scaleX < scaleY ? scaleX : scaleY;
		// Translation is applied before the scale, so it is in source pixels. Example: 64x32 image
		// into 32x32 gives scale 0.5 and transY = ((32 - 16) / 2) / 0.5 = 16, which lands the
		// image 8 target pixels down, centred vertically.
		final double transX = ((wWidth - imgIW * scale) / 2) / scale;
		final double transY = ((wHeight - imgIH * scale) / 2) / scale;

		//Scale the image to the requested size
		BufferedImage bImg = new BufferedImage(targWidth, targHeight,
				BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = bImg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING,
				RenderingHints.VALUE_COLOR_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING,
				RenderingHints.VALUE_RENDER_QUALITY);
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION,
				RenderingHints.VALUE_INTERPOLATION_BICUBIC);

		//Clear buffer
		g2.setColor(new Color(0, 0, 0, 0));
		g2.fillRect(0, 0, imgIW, imgIH);

		//Apply transforms
		AffineTransform trans = new AffineTransform();
		trans.scale(scale, scale);
		trans.translate(transX, transY);

		//Draw image
		g2.drawImage(img, trans, new ImageObserver() {
			@Override
			public boolean imageUpdate(Image img, int infoflags, int x,
					int y, int width, int height) {
				return true;
			}
		});
		g2.dispose();
		return bImg;
	}

	private static Image filterImage(Image img, ImageFilter filter) {
		//TODO: Handle more filters, or implement a general class?
		if (filter == ImageFilter.DISABLED)
			return GrayFilter.createDisabledImage(img);
		else
			return img;
	}

	public static ImageIcon loadTeciIcon(String name) {
		return loadTeciIcon(name, -1);
	}

	public static ImageIcon loadTeciIcon(String name, int height) {
		return loadIcon("melvotra/gui/graphics/" + name, height);
	}

	public static ImageIcon loadIcon(String name) {
		return loadIcon(name, -1);
	}

	public static ImageIcon loadIcon(String name, int height) {
		// Only the height is fixed here. The width follows the source aspect ratio.
		Image img = loadImages(name, -1, height, ImageFilter.NORMAL)[0];
		return img == null ? null : new ImageIcon(img);
	}

	public static Cursor createTeciCursor(String cursorName, String name,
			int hX, int hY) {
		return createCursor(cursorName, "melvotra/gui/graphics/" + name, hX, hY);
	}

	public static Cursor createCursor(String cursorName, String name, int hX,
			int hY) {
		Image img = loadImage(name);
		try {
			return Toolkit.getDefaultToolkit().createCustomCursor(img, new Point(hX, hY),
					cursorName);
		} catch (Exception e) {
			return Cursor.getDefaultCursor();
		}
	}

	public static void addSelectableMenuItem(JMenu menu,
			SelectableAction action) {
		menu.add(initMenuItem(new JCheckBoxMenuItem(action), action, null));
	}

	public static void addSelectableMenuItem(JPopupMenu menu,
			SelectableAction action) {
		menu.add(initMenuItem(new JCheckBoxMenuItem(action), action, null));
	}

	public static JToggleButton createToolbarToggleButton(
			SelectableAction action) {
		JToggleButton b = new JToggleButton(action);
		initToolbarBtn(action, b);
		b.addItemListener(action);
		return b;
	}

	public static JButton createToolbarButton(Action action) {
		JButton b = new JButton(action);
		initToolbarBtn(action, b);
		return b;
	}

	private static void initToolbarBtn(Action a, AbstractButton b) {
		Icon smallIcon = (Icon)a.getValue(Action.SMALL_ICON);
		// The text is only hidden when an icon exists. The name becomes the tooltip only if the
		// short description is blank.
		if (smallIcon != null) {
			b.setText("");

			String s = (String)a.getValue(Action.SHORT_DESCRIPTION);
			if (s == null || s.trim().equals(""))
				b.setToolTipText((String)a.getValue(Action.NAME));
		}

		// Only an Icon value under this key is used. Other values are ignored.
		Object value = a.getValue("guiAction.DISABLED_ICON");
		if (value instanceof Icon) {
			b.setDisabledIcon((Icon)value);
		}
	}

	/**
	 * Applies the given action to the given menu item (provides status and listeners). If specified, the menu item will also be added to the button group,
	 * mainly so that the action can be used by multiple menu items.
	 *
	 * @param it
	 * @param action
	 * @param optGrp
	 * @return
	 */
	public static <T extends JMenuItem> T initMenuItem(T it, Action action,
			ButtonGroup optGrp) {
		String s = (String)action.getValue(Action.SHORT_DESCRIPTION);
		if (s != null && !s.trim().isEmpty())
			it.setToolTipText(s.trim());
		// Actions that are ItemListeners also receive selection changes of the item.
		if (action instanceof ItemListener) {
			it.addItemListener((ItemListener)action);
		}
		if (optGrp != null)
			optGrp.add(it);

		Object value = action.getValue("guiAction.DISABLED_ICON");
		if (value instanceof Icon) {
			it.setDisabledIcon((Icon)value);
		}
		return it;
	}

	public static void addMEMenuItems(JMenu menu, SelectableAction... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}

	public static void addMEMenuItems(JMenu menu,
			Collection<? extends SelectableAction> actions) {
		// A new group per call makes only the items added together mutually exclusive.
		ButtonGroup grp = new ButtonGroup();
		for (SelectableAction a : actions) {
			menu.add(initMenuItem(new JRadioButtonMenuItem(a), a, grp));
		}
	}

	public static void addMEMenuItems(JPopupMenu menu,
			SelectableAction... actions) {
		addMEMenuItems(menu, Arrays.asList(actions));
	}

	public static void addMEMenuItems(JPopupMenu menu,
			Collection<? extends SelectableAction> actions) {
		ButtonGroup grp = new ButtonGroup();
		for (SelectableAction a : actions) {
			menu.add(initMenuItem(new JRadioButtonMenuItem(a), a, grp));
		}
	}

	public static void addMEToolbarItems(JToolBar bar,
			SelectableAction... actions) {
		ButtonGroup grp = new ButtonGroup();
		for (int i = 0; i < actions.length; i++) {
			JToggleButton button = createToolbarToggleButton(actions[i]);
			bar.add(button);
			grp.add(button);
		}
	}

	public static Icon createDisabledIcon(Icon icon) {
		if (icon == null) return null;
		if (icon instanceof ImageIcon) {
			return new ImageIcon(GrayFilter.createDisabledImage(((ImageIcon)icon).getImage()));
		}
		//Other icons are painted into an image first
		BufferedImage img = new BufferedImage(icon.getIconWidth(),
				icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		Graphics g = img.getGraphics();
		// The icon is painted with no component, so it must not depend on one.
		icon.paintIcon(null, g, 0, 0);
		g.dispose();
		return new ImageIcon(GrayFilter.createDisabledImage(img));
	}

	/**
	 * Checks for a parent JTabbedPane for this component.<br>
	 * Returns the JTabbedPane and its direct child containing the component if one was found, null otherwise.
	 */
	public static Pair<JTabbedPane, Component> findTab(Component comp) {
		if (comp == null) return null;
		Component parent = comp.getParent();
		// Climbs until the parent is a JTabbedPane, so comp ends as the pane's direct child. That
		// may be the argument itself.
		while (parent != null && !(parent instanceof JTabbedPane)) {
			comp = parent;
			parent = comp.getParent();
		}
		if (parent instanceof JTabbedPane) {
			return new Pair<>((JTabbedPane)parent, comp);
		}
		return null;
	}

	/**
	 * Returns an array of size 2. First index of the array is the width, second height. A non-positive input is replaced by the other one, so if only one
	 * parameter is positive, the returned array will be square.
	 *
	 * @param width
	 * @param height
	 * @return
	 */
	private static int[] getSquareDims(int width, int height) {
		// At least one dimension must be positive. Example: (24, -1) gives {24, 24}.
		assert (width > 0 || height > 0);
		final int icW = width > 0 ? width : height;
		final int icH = height > 0 ? height : width;
		return new int[] { icW, icH };
	}

	//NOTE: width/height represent bounds, not resolution values. Without a texture this turns into solid color icons
	public static Icon[] getIcons(IMaterial mat, int width, int height,
			int onlyDiffuse, ImageFilter... filters) {
		if (mat != null) {
			IMatAttrs attrs = mat.getAttributes();
			// A diffuse texture takes priority over the diffuse colour.
			Texture tex = attrs.getTexture(MatChannel.DIFFUSE);
			if (tex != null)
				return getIcons(tex.image, width, height, filters);

			int[] dims = getSquareDims(width, height);
			Color colData = attrs.getColor(MatChannel.DIFFUSE);
			//Handle Null
			if (colData == null)
				colData = new Color(0, 0, 0, 0);
			Icon ico = new ColorIcon(colData, dims[0], dims[1], onlyDiffuse);
			Icon[] out = new Icon[filters.length];
			// One icon instance fills every filter slot, so the DISABLED slot is not greyed here.
			Arrays.fill(out, ico);
			return out;
		} else {
			int[] dims = getSquareDims(width, height);
			Icon[] out = new Icon[filters.length];
			Arrays.fill(out, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return out;
		}
	}

	/**
	 * Obtains icons scaled to fit the specified dimensions while keeping the aspect ratio. If either param {@code <= 0}, that dimension is not used for
	 * clamping.
	 *
	 * @param image
	 * @param width
	 * @param height
	 * @param filters
	 * @return
	 */
	public static Icon[] getIcons(IImage image, int width, int height,
			ImageFilter... filters) {
		if (image != null) {
			Image[] imgs = getImages(image, width, height, filters);
			Icon[] out = new Icon[filters.length];
			for (int i = 0; i < imgs.length; i++) {
				Image img = imgs[i];
				out[i] = (img == null) ? null : new ImageIcon(img);
			}
			return out;
		} else {
			int[] dims = getSquareDims(width, height);
			Icon[] out = new Icon[filters.length];
			Arrays.fill(out, new NoIcon(Color.BLACK, dims[0], dims[1]));
			return out;
		}
	}

	public static Image[] getImages(IImage img, int width, int height,
			ImageFilter... filters) {
		return loadImages(img, new IImageRetriever<IImage>() {
			@Override
			public BufferedImage getImage(IImage t) throws IOException {
				return getBufferedImage(t);
			}
		}, width, height, filters);
	}

	public static void paintComponent(Component comp, Graphics g,
			IMaterial mat) {
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			return;

		// The icon is sized to the current clip, so only the clipped area is painted, at its
		// top-left corner.
		Icon[] icons = getIcons(mat, clip.width, clip.height, 0, ImageFilter.NORMAL,
				ImageFilter.DISABLED);
		// Falls back to the normal icon when the component is disabled but no disabled icon
		// exists.
		Icon ico = (!comp.isEnabled() && icons[1] != null) ? icons[1] : icons[0];

		if (ico != null) {
			ico.paintIcon(comp, g, clip.x, clip.y);
		}
	}

	public static void paintComponent(Component comp, Graphics g,
			IImage image) {
		Rectangle clip = g.getClipBounds();
		if (clip == null)
			return;

		Icon[] icons = getIcons(image, clip.width, clip.height, ImageFilter.NORMAL,
				ImageFilter.DISABLED);
		Icon ico = (!comp.isEnabled() && icons[1] != null) ? icons[1] : icons[0];

		if (ico != null) {
			ico.paintIcon(comp, g, clip.x, clip.y);
		}
	}

	public static void initButton(AbstractButton but, IMaterial mat, int width,
			int height) {
		Insets bdr = but.getBorder().getBorderInsets(but);
		// The smaller of the left and bottom insets is added on both sides of each axis, so square
		// content stays square. Example: insets left 4 and bottom 2 with 32x32 gives a preferred
		// size of 36x36.
		int borderSpace = Math.min(bdr.left, bdr.bottom); //Kinda hacky, but we just wanna keep the icon as a square
		but.setPreferredSize(new Dimension(width + 2 * borderSpace, height + 2 * borderSpace));
		Icon[] icons = getIcons(mat, width, height, 0, ImageFilter.NORMAL, ImageFilter.DISABLED);
		but.setIcon(icons[0]);
		but.setDisabledIcon(icons[1]);
	}

	public static void initButton(AbstractButton but, IImage image) {
		if (image != null)
			but.setToolTipText(image.getFilename());
		else
			but.setToolTipText(null);
	}

	public static BufferedImage getBufferedImage(IImage image) {
		// Both key and value are weak. An entry disappears when the IImage becomes unreachable,
		// and the conversion reruns if the BufferedImage was collected.
		synchronized (s_imageCache) {
			WeakReference<BufferedImage> ref = s_imageCache.get(image);
			BufferedImage img = (ref == null) ? null : ref.get();
			if (img == null) {
				img = image.toBufferedImage();
				s_imageCache.put(image, new WeakReference<>(img));
			}
			return img;
		}
	}

	public static void showError(Application app, String title, String message,
			Throwable error) {
		showError(app.getActiveFrame(), title, message, error);
	}

	public static void showError(Component parent, String title, String message,
			Throwable error) {
		String formattedMsg = formatError(message, error);
		JOptionPane.showMessageDialog((parent instanceof Window) ? (Window)parent : SwingUtilities.getWindowAncestor(parent), formattedMsg, title,
				JOptionPane.ERROR_MESSAGE);
	}

	public static String formatError(String message, Throwable error) {
		// The stack trace is printed for the outermost throwable before unwrapping. The error must
		// be non-null.
		error.printStackTrace();
		// Only the innermost cause is shown. Example: "Save failed" with a cause
		// FileNotFoundException("x.png") gives "Save failed", a newline, then the localized
		// "Cause: %s" filled with "FileNotFoundException: x.png".
		while (error.getCause() != null)
			error = error.getCause();

		String outMsg;
		if (error.getLocalizedMessage() != null) {
			outMsg = error.getLocalizedMessage().isEmpty() ? error.getClass().getSimpleName()
					: (error.getClass().getSimpleName() + ": " + error.getLocalizedMessage());
		} else {
			outMsg = error.getClass().getSimpleName();
		}
		outMsg = String.format(Intl.intl("Cause: %s"), outMsg);
		if (message != null && !message.isEmpty())
			outMsg = message + "\n" + outMsg;
		return outMsg;
	}

	public static WaitCursorMgr getWaitMgr(Component start) {
		Component cmp = start;
		// The nearest guiFrame or guiDialog ancestor wins. Returns null when none is found.
		while (cmp != null) {
			if (cmp instanceof guiFrame)
				return ((guiFrame)cmp).getWaitCursorMgr();
			else if (cmp instanceof guiDialog)
				return ((guiDialog)cmp).getWaitCursorMgr();
			else
				cmp = cmp.getParent();
		}
		return null;
	}

	//Contains data required to disable the user's listeners on a model/view, and reinstate them once done
	//with the model/view (useful if we modify the state of components without wishing to re-trigger 
	//the component listeners)

	public static IListenerStripper stripListeners(JComboBox cmb) {
		return new ComboBoxListenerStripper(cmb);
	}

	public static IListenerStripper stripListeners(AbstractButton btn) {
		return new ButtonListenerStripper(btn);
	}

	public static IListenerStripper stripListeners(JList cmp) {
		return new ListListenerStripper(cmp);
	}

	public static IListenerStripper stripListeners(JCheckBox cmp) {
		// Every listener of these four types is removed, including any the look and feel
		// installed, and all are re-added on restore.
		return new DefaultListenerStripper<>(cmp, stripListeners(cmp::addItemListener,
				cmp::getItemListeners, cmp::removeItemListener),
				stripListeners(cmp::addActionListener,
						cmp::getActionListeners,
						cmp::removeActionListener),
				stripListeners(cmp::addChangeListener,
						cmp::getChangeListeners,
						cmp::removeChangeListener),
				stripListeners(cmp::addPropertyChangeListener,
						cmp::getPropertyChangeListeners,
						cmp::removePropertyChangeListener));
	}

	//Some sort of check to see if we have a custom strip method for the type
	public static IListenerStripper stripListeners(Component comp) {
		// JCheckBox must be tested before AbstractButton, since it is one. Otherwise checkboxes
		// would go to the button stripper, which leaves change and property-change listeners in
		// place.
		if (comp instanceof JComboBox)
			return stripListeners((JComboBox)comp);
		else if (comp instanceof JCheckBox)
			return stripListeners((JCheckBox)comp);
		else if (comp instanceof AbstractButton)
			return stripListeners((AbstractButton)comp);
		else if (comp instanceof JList)
			return stripListeners((JList)comp);
		//Default only strips key listeners
		return new DefaultListenerStripper<>(comp);
	}

	//Generic (and interface-agnostic) case
	//This could provide support for custom listener types if we don't wanna muck with interfaces
	public static <LType> IListenerStripper stripListeners(
			Consumer<LType> addMethod, Supplier<LType[]> getMethod,
			Consumer<LType> removeMethod) {
		return new ListenerStripper<>(addMethod, getMethod, removeMethod);
	}

	//Puts the buttons into a new ButtonGroup
	public static ButtonGroup group(AbstractButton... btns) {
		ButtonGroup bg = new ButtonGroup();
		for (AbstractButton b : btns) {
			bg.add(b);
		}
		return bg;
	}

	public static void addItemListener(ButtonGroup grp, ItemListener lsn) {
		Enumeration<AbstractButton> iter = grp.getElements();
		while (iter.hasMoreElements()) {
			iter.nextElement().addItemListener(lsn);
		}
	}

	public static void removeItemListener(ButtonGroup grp, ItemListener lsn) {
		Enumeration<AbstractButton> iter = grp.getElements();
		while (iter.hasMoreElements()) {
			iter.nextElement().removeItemListener(lsn);
		}
	}

	public static <T extends Component> ComponentGroup2<T> group(Class<T> cls,
			T... cmps) {
		return new ComponentGroup2<>(cmps);
	}

	public static <T extends Component> ComponentGroup2<T> group(T... cmps) {
		return new ComponentGroup2<>(cmps);
	}

	public static <T extends Component> ComponentGroup2<T> group(Collection<T> cmps) {
		return new ComponentGroup2<>(cmps);
	}

	public static void link(AbstractButton btn, boolean setVal, Component... cmps) {
		LinkStatus.link(btn, setVal, cmps);
	}

	public static void link(AbstractButton btn, Component... cmps) {
		LinkStatus.link(btn, cmps);
	}

	public static void link(AbstractButton btn, ComponentGroup data) {
		LinkStatus.link(btn, data);
	}

	public static void link2(AbstractButton btn, Component... cmps) {
		LinkStatus.link2(btn, cmps);
	}

	public static void link2(AbstractButton btn, boolean setVal,
			Component... cmps) {
		LinkStatus.link2(btn, setVal, cmps);
	}

	private static interface IImageRetriever<T> {
		public abstract BufferedImage getImage(T o) throws IOException;
	}

	private static class DefaultListenerStripper<T extends Component> implements IListenerStripper {
		private final T d_comp;
		private final IListenerStripper[] d_strippers;

		//Key listeners are stripped from every component
		private final KeyListener[] d_keyListeners;

		/**
		 * Stripping happens at construction. restore() re-adds the captured listeners and should
		 * be called once, because Swing's add methods do not drop duplicates.
		 */
		public DefaultListenerStripper(T component, IListenerStripper... strippers) {
			d_comp = component;
			d_strippers = strippers;

			//Remove main listener types
			d_keyListeners = component.getKeyListeners();
			for (KeyListener kl : d_keyListeners) {
				d_comp.removeKeyListener(kl);
			}
		}

		public T getComponent() {
			return d_comp;
		}

		@Override
		public void restore() {
			for (KeyListener kl : d_keyListeners) {
				d_comp.addKeyListener(kl);
			}
			for (IListenerStripper s : d_strippers) {
				s.restore();
			}
		}
	}

	private static class ListenerStripper<LType> implements IListenerStripper {
		private final LType[] d_listeners;
		private final Consumer<LType> add;

		public ListenerStripper(Consumer<LType> addMethod,
				Supplier<LType[]> getMethod,
				Consumer<LType> removeMethod) {
			add = addMethod;
			// The listener array is captured before removal, so restore() re-adds exactly the set
			// present at strip time, in the same order.
			d_listeners = getMethod.get();
			for (LType lsn : d_listeners) {
				removeMethod.accept(lsn);
			}
		}

		@Override
		public void restore() {
			for (LType lsn : d_listeners) {
				add.accept(lsn);
			}
		}
	}

	private static class ComboBoxListenerStripper implements IListenerStripper {
		private final JComboBox d_cb;
		private final ItemListener[] d_listeners;
		private final ActionListener[] d_actionListeners;

		/**
		 * Only item and action listeners are stripped here. Key listeners stay attached.
		 */
		public ComboBoxListenerStripper(JComboBox cb) {
			d_cb = cb;
			d_listeners = d_cb.getItemListeners();
			for (ItemListener lsn : d_listeners) {
				d_cb.removeItemListener(lsn);
			}
			d_actionListeners = d_cb.getActionListeners();
			for (ActionListener lsn : d_actionListeners) {
				d_cb.removeActionListener(lsn);
			}
		}

		@Override
		public void restore() {
			for (ItemListener lsn : d_listeners) {
				d_cb.addItemListener(lsn);
			}
			for (ActionListener lsn : d_actionListeners) {
				d_cb.addActionListener(lsn);
			}
		}
	}

	private static class ButtonListenerStripper extends DefaultListenerStripper<AbstractButton> {
		public final ActionListener[] d_actionListeners;
		public final ItemListener[] d_itemListeners;

		public ButtonListenerStripper(AbstractButton btn) {
			// The super constructor removes key listeners before the item and action listeners are
			// taken.
			super(btn);
			d_itemListeners = btn.getItemListeners();
			for (ItemListener lsn : d_itemListeners) {
				btn.removeItemListener(lsn);
			}
			d_actionListeners = btn.getActionListeners();
			for (ActionListener lsn : d_actionListeners) {
				btn.removeActionListener(lsn);
			}
		}

		@Override
		public void restore() {
			super.restore();
			for (ItemListener lsn : d_itemListeners) {
				getComponent().addItemListener(lsn);
			}
			for (ActionListener lsn : d_actionListeners) {
				getComponent().addActionListener(lsn);
			}
		}
	}

	private static class ListListenerStripper extends DefaultListenerStripper<JList> {
		private final ListSelectionListener[] d_listSelListeners;

		public ListListenerStripper(JList l) {
			super(l);
			d_listSelListeners = l.getListSelectionListeners();
			for (ListSelectionListener ls : d_listSelListeners) {
				l.removeListSelectionListener(ls);
			}
		}

		@Override
		public void restore() {
			super.restore();
			for (ListSelectionListener ls : d_listSelListeners) {
				getComponent().addListSelectionListener(ls);
			}
		}
	}

	public static String formatText(JComponent text, String str) {
		FontMetrics fm = text.getFontMetrics(text.getFont());
		int prefWidth = text.getPreferredSize().width;
		// Clamped at zero so large insets never produce a negative width.
		int width = Math.max(0, prefWidth - text.getInsets().left - text.getInsets().right);
		return formatText(fm, str, width);
	}

	//Truncates the string with an ellipsis so that it fits into the given width
	public static String formatText(FontMetrics fm, String str, int width) {
		char[] chars = str.toCharArray();
		if (fm.charsWidth(chars, 0, chars.length) <= width)
			return str;

		//Measure until we overflow
		int i = 0;
		// The loop stops before i reaches the full length, because the whole-string case already
		// returned above.
		while (i < str.length() && fm.charsWidth(chars, 0, i + 1) <= width)
			i++;

		// i is the count of leading chars that fit. The ellipsis first replaces the char at index
		// i, then walks left until the text fits. Example: if "abcd" fits but "abcde" does not,
		// "abcd…" is tried, then "abc…", and so on.
		char ellip = '\u2026';
		//Put the ellipsis in place of the last char, moving left until we no longer overflow
		for (int k = i; k >= 0; k--) {
			chars[k] = ellip;
			if (fm.charsWidth(chars, 0, k + 1) <= width)
				return new String(chars, 0, k + 1); //Add one to the size because we want the last "yes" char to be included in this string
		}
		//If it is so small that the '...' takes up the whole space
		return "";
	}

	//Escapes the characters that are special in HTML text
	public static String escapeHTML(String val) {
		// The ampersand must be replaced first, otherwise the ampersands of the entities added
		// afterwards would be escaped again. Example: "a<b" becomes "a&lt;b". Single quotes are
		// left as they are.
		return val.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	//Flags for shouldValidateChild(...)
	public static final int VALIDATE_HIDDEN = 1;
	public static final int VALIDATE_DISABLED = 2;

	private static boolean test(int flags, int bits) {
		// All requested bits must be set. Example: flags 3 with bits 1 gives true, and flags 1
		// with bits 3 gives false.
		return (flags & bits) == bits;
	}

	/**
	 * Helper for the child bits in {@link Component#validate()}/{@link Component#doLayout()}. If the bit is set in the flags parameter, the condition is
	 * rendered moot for the current test.
	 *
	 * @param container
	 * @param flags
	 * @return true if the child should be validated, false otherwise
	 */
	public static boolean shouldValidateChild(Component container, int flags) {
		// A hidden child counts as visible when its parent is a JTabbedPane, so inactive tabs
		// still validate. Example: flags 0 on a hidden, enabled child of a plain panel gives
		// false.
		return (test(flags, VALIDATE_HIDDEN) || container.isVisible()
				//NOTE: Special case for tabbedpanes, children of a tabbed pane always count as visible
				|| container.getParent() instanceof JTabbedPane)
				&& (test(flags, VALIDATE_DISABLED) || container.isEnabled());
	}

	public static JButton newMediaBtn(String text, String iconPfx,
			ActionListener a) {
		JButton btn = new JButton();
		setMediaIcons(btn, iconPfx);
		btn.addActionListener(a);
		btn.setContentAreaFilled(false);
		btn.setBorder(BorderFactory.createEmptyBorder());
		btn.setFocusable(false);
		return btn;
	}

	public static void setMediaIcons(JButton btn, String pfx) {
		// Each state loads its own file by suffix. A missing file leaves that state with a null
		// icon.
		btn.setIcon(loadTeciIcon(pfx + "Normal.png"));
		btn.setPressedIcon(loadTeciIcon(pfx + "Pressed.png"));
		btn.setRolloverIcon(loadTeciIcon(pfx + "Hot.png"));
		btn.setDisabledIcon(loadTeciIcon(pfx + "Disabled.png"));
	}

	//Wraps a java.io.FileFilter for use in a JFileChooser
	public static javax.swing.filechooser.FileFilter
			toChooserFileFilter(final java.io.FileFilter filter) {
		return new FileFilter() {
			@Override
			public String getDescription() {
				// The wrapped filter's toString() becomes the chooser description.
				return filter.toString();
			}

			@Override
			public boolean accept(File pathname) {
				return filter.accept(pathname);
			}
		};
	}

	public enum ImageFilter {
		NORMAL,
		DISABLED
	}

	private static class ImageKey {
		public final Object resource;
		public final ImageFilter filter;
		public final int width, height;

		public ImageKey(Object resource, ImageFilter filter, int w, int h) {
			this.resource = resource;
			this.filter = filter;
			this.width = w;
			this.height = h;
		}

		@Override
		public boolean equals(Object other) {
			return other == this ||
					(other instanceof ImageKey && ((ImageKey)other).filter == filter && ((ImageKey)other).width == width
							&& ((ImageKey)other).height == height && ((ImageKey)other).resource.equals(resource));
		}

		@Override
		public int hashCode() {
			// Width and height are summed, so (16, -1) and (-1, 16) share a hash; equals still
			// tells them apart. The resource must be non-null here and in equals.
			return 0x0FAA344D ^ (resource.hashCode() + width + height + filter.hashCode());
		}
	}
}
