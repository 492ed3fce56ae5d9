package melvotra.gui;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

/** a row of JLabel or similar JComponents used as status displays
*/
public class guiStatusBar extends JPanel implements guiStatusMessageListener
{
	/**
	 * Shared by every bar that uses it; not final, so reassigning it affects only panes created
	 * afterwards.
	 */
	public static Border BEVEL_BORDER = BorderFactory.createBevelBorder(BevelBorder.LOWERED);
	public static final Border EMPTY_BORDER = BorderFactory.createEmptyBorder(3, 3, 3, 3);
	public static final double SEPARATOR_HEIGHT_SCALE = 1.1;

	private ArrayList<JComponent> d_labels;
	private int d_paneHeight;
	private int d_nextX;
	private Border d_border = EMPTY_BORDER;

	private guiStatusMessage d_message;

	/**
	 * One pane that fills the whole width.
	 */
	public guiStatusBar() { super(new GridBagLayout()); init(new double[]{-1}); }
	public guiStatusBar(String[] txt)
	{
		super(new GridBagLayout());
		// Every pane gets weight 1, so the panes share the width equally.
		double[] ws = new double[txt.length];
		Arrays.fill(ws, -1);
		init(ws);
		for(int i = 0; i < txt.length; i++) setMessage(i, txt[i]);
	}

	public guiStatusBar(double[] widths) { super(new GridBagLayout()); init(widths); }

	private void init(double[] ws)
	{
		d_labels = new ArrayList<JComponent>();
		d_nextX = 0;
		JLabel l = new JLabel(" ");
		// Measured on a " " label so fixed-width panes and separators match the height of one line
		// of text.
		d_paneHeight = l.getPreferredSize().height;
		// The measuring label becomes the first pane; a new label is made for each later pane.
		for(int i = 0; i < ws.length; i++) { addPane(l, ws[i]); l = new JLabel(" "); }
	}

	/** @param w positive values are a width in pixels, negative vals are a width relative to the sum of the
	* negative values (aka fill), zero keeps the component's own size
	* @return the index of the added pane */
	public int addPane(JComponent c, double w)
	{
		int ret = d_labels.size();
		// Separators go only between panes, so in the container pane i sits at index 2i and its
		// leading separator at 2i-1.
		if(ret > 0) addSeparator();

		double weightx = 0;
		d_labels.add(c);
		Border b = c.getBorder();
		// d_border stays outermost and the component's own border goes inside; setLabelBorder
		// relies on this to recover the inner border.
		c.setBorder(BorderFactory.createCompoundBorder(d_border, b));

		// fixed-width panes only stretch vertically, relative panes fill both ways
		int fill = GridBagConstraints.VERTICAL;
		if(w < 0) {
			// Weights are relative: widths {-1, -3} give the panes 1/4 and 3/4 of the extra space.
			weightx = -w;
			fill = GridBagConstraints.BOTH;
		} else if(w != 0)
			c.setPreferredSize(new Dimension((int)w, d_paneHeight));
		GridBagUtil.add(this, c, d_nextX++, 0, 1, 1, 0, 0, 0, 0, fill, weightx, 1);

		return ret;
	}

	/** @param pane index of the pane
	* @return the pane's component */
	public JComponent getPane(int pane)
	{ return d_labels.get(pane); }
	/** @param pane the pane that intends to be removed
	* @return if it succeeds */
	public boolean removePane(JComponent pane)
	{
		int i = d_labels.indexOf(pane);
		if(i == -1) return false;
		return removePane(i);
	}

	/** @param pane index of the item to remove
	* @return if it succeeds */
	public boolean removePane(int pane)
	{
		if(pane < 0 || pane >= d_labels.size()) return false;
		JComponent c = d_labels.remove(pane);
		remove(c);
		// if we didn't remove the 1st panel, should be a separator before it
		if(pane != 0) {
			// The pane at 2i is already gone, so its separator is still at 2i-1.
			int temp = pane*2 - 1;
			assert(getComponent(temp) instanceof JSeparator);
			remove(temp);
		} else if(!d_labels.isEmpty()) remove(0);
		return true;
	}

	/** add a vertical separator slightly taller than a pane
	*/
	protected void addSeparator()
	{
		JSeparator temp = new JSeparator(JSeparator.VERTICAL) {
			@Override
			public Dimension getPreferredSize() {
				// For example, a height of 16 gives round(17.6) = 18.
				return new Dimension(super.getPreferredSize().width,
					(int)Math.round(d_paneHeight * SEPARATOR_HEIGHT_SCALE));
			}
		};
		GridBagUtil.add(this, temp, d_nextX++, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.NONE, 0, 0, GridBagConstraints.SOUTH);
	}
	/** sets the border of each pane. roughly defines the separation arround text
	*/
	public void setLabelBorder(Border b)
	{
		d_border = b;
		for(JComponent c : d_labels) {
			Border own = c.getBorder() instanceof CompoundBorder ? ((CompoundBorder)c.getBorder()).getInsideBorder() : null;
			c.setBorder(BorderFactory.createCompoundBorder(b, own));
		}
	}

	/**
	* @param msg an optional status message source to listen to
	*/
	public void setStatusMessage(guiStatusMessage msg)
	{
		// Unregister first so the bar never listens to two sources.
		if(d_message != null) d_message.removeStatusListener(this);
		d_message = msg;
		if(d_message != null) d_message.addStatusListener(this);
	}
	// the status message this bar listens to
	public guiStatusMessage getStatusMessage() { return d_message; }

	public void setMessage(String s) { setMessage(0, s); }
	public void setMessage(int pane, String s)
	{
		// Out-of-range panes throw from the list.
		if(s == null || s.equals("")) s = " "; // a blank keeps the label's height
		JComponent c = d_labels.get(pane);
		if(c instanceof JLabel)
			((JLabel)c).setText(s);
		else
			c.setName(s);
	}

	public Font getFont(int pane)
	{
		return d_labels.get(pane).getFont();
	}

	/** sets each pane's text to "" */
	public void clearMessages()
	{
		for(int i = 0; i < d_labels.size(); i++) { setMessage(i, ""); }
	}

	/**
	 * Always writes pane 0; the pane argument is not used.
	 */
	@Override
	public void statusMessageChanged(String newMsg, String pane)
	{
		setMessage(newMsg);
	}
}
