package melvotra.gui.tool;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;
import java.util.EventListener;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JToggleButton;

import melvotra.Intl;
import melvotra.gui.Application;
import melvotra.gui.BooleanAction;
import melvotra.gui.DecoratedIcon;
import melvotra.gui.guiUtil;
import melvotra.util.LinkedIdentityHashSet;
import melvotra.util.theUtil;

/**
 * Manages tool state with a stack of {@link Tool Tools}.  Children can be cancelled or end
 * without the childs knowledge and this class will pop them off the stack and return to the previous tool.
 */
public class ToolManager implements IToolListener{
	private final Component d_target;
	private Tool d_currentTool;
	private final Map<Tool, ToolProps> d_tools;
	private final ToolPropsAction d_propsAction;
	private final ButtonGroup d_toolbarGroup;
	private final ButtonGroup d_menuGroup;
	private final ToolActivatedListener d_toolListener;

	private final DefaultDeviceMgr d_devices;
	private final EventDispatcher d_eventDispatcher;
	private final Deque<ToolMode> d_toolStack;
	private final Set<ToolChangeListener> d_toolChangeListeners;
	private static final ImageIcon s_stickyIcon = guiUtil.loadTeciIcon("pin.png");

	public static interface ToolChangeListener{
		public void toolWillChanged(Tool oldTool, Tool newTool);
	}

	public ToolManager(Component c){
		d_target = c;
		d_tools = new IdentityHashMap<Tool, ToolProps>();
		d_propsAction = new ToolPropsAction();
		d_toolbarGroup = new ButtonGroup();
		d_menuGroup = new ButtonGroup();
		d_toolListener = new ToolActivatedListener();
		d_devices = new DefaultDeviceMgr(new SwingKeyboard(), new SwingMouse());
		d_eventDispatcher = new EventDispatcher(d_devices);
		d_toolChangeListeners = new LinkedIdentityHashSet<>();
		d_toolStack = new ArrayDeque<>();
	}

	public IDeviceManager getDevices(){ return d_devices; }

	/**Adds a listener for when the top level tool is changing.  The listener will not be automatically removed when
	 * the tool is added or removed from the  tool stack.*/
	public void addToolChangeListener(ToolChangeListener l){ d_toolChangeListeners.add(l); }
	/**Removes a tool change listener.**/
	public void removeToolChangeListener(ToolChangeListener l){ d_toolChangeListeners.remove(l); }

	/**Adds a Tool to the available list of tools with a non modal tool.
	 * @see #addTool(Tool, String, String, Icon, boolean, Object).  */
	public void addTool(Tool t, String name, String desc, Icon icon){
		addTool(t, name, desc, icon, false, null);
	}

	/**Adds a Tool to the available list of tool with optional meta data.
	 * @param t the tool to add.
	 * @param name name displayed in menus, buttons, etc
	 * @param desc short description of what the tool does
	 * @param icon icon to display in toolbars
	 * @param modal true if the tool is modal.
	 * @param meta optional meta data.
	 * **/
	 public void addTool(Tool t, String name, String desc, Icon icon, boolean modal, Object meta){
		final ToolAction act = new ToolAction(t, name, desc, icon);
		act.addPropertyChangeListener(d_toolListener);
		final JToggleButton tBtn = createToolbarBtn(t, act);
		final JRadioButtonMenuItem mItem = createRadioItem(t, act);
		final ToolProps props = new ToolProps(act, tBtn, mItem, modal, meta);
		// Keyed by identity, so two equal but distinct Tool objects are separate entries.
		d_tools.put(t, props);
	 }

	/**
	 * Returns a collection of all available tools.  This includes modal and non modal tools.  Modal tools may
	 * then be filtered with {@link ToolProps#modal toolProps.modal}.
	 */
	public Collection<Tool> getTools(){ return d_tools.keySet(); }

	/**
	 * Removes a tool.  If the tool is the currently active tool, no tool will be activated (and {@link #getCurrentTool()}
	 * will return null.
	 */
	public void removeTool(Tool t){
		// Must run before the props are removed, because switching away from the tool reads its
		// action.
		if(t == d_currentTool) setCurrentTool(null);
		ToolProps props = d_tools.remove(t);
		if(props != null){
			if(props.menuItem != null) d_menuGroup.remove(props.menuItem);
			if(props.toolbarBtn != null) d_toolbarGroup.remove(props.toolbarBtn);
		}
	 }

	private JToggleButton createToolbarBtn(Tool t, final ToolAction act){
		JToggleButton b = new JToggleButton(act);
		if(act.getIcon() != null){
			// With an icon the button shows only the icon.
			b.setText("");
		}
		// The group keeps only one tool button selected at a time. The menu group does the same
		// for menu items.
		d_toolbarGroup.add(b);
		b.addPropertyChangeListener(act);

		return b;
	}

	private JRadioButtonMenuItem createRadioItem(Tool t, final ToolAction act){
		JRadioButtonMenuItem item = new JRadioButtonMenuItem(act);
		d_menuGroup.add(item);
		item.addPropertyChangeListener(act);
		return item;
	}

	/**Returns the action associated with the specified tool.*/
	public ToolAction getToolAction(Tool t){
		ToolProps props = d_tools.get(t);
		if(props != null){
			return props.action;
		}
		return null;
	}

	/**Returns a button associated with the specified tool.**/
	public AbstractButton getToolbarButton(Tool t){
		ToolProps props = d_tools.get(t);
		if(props != null){
			return props.toolbarBtn;
		}
		return null;
	}

	/**Returns a menu item associated with the specified tool.**/
	public JMenuItem getMenuItem(Tool t){
		ToolProps props = d_tools.get(t);
		if(props != null){
			return props.menuItem;
		}
		return null;
	}

	/**
	 * Sets the current / top level tool, popping off previous tool stack.
	 * @param t the {@link Tool} to make current.
	 */
	public void setCurrentTool(Tool t){
		setCurrentTool(t, false);
	}

	/**
	 * Sets the current / top level tool with option to keep stack.
	 * @param t the {@link Tool} to make current.
	 * @param keepStack true if the previous tool stack should be kept, false for tool to become root.
	 */
	public void setCurrentTool(Tool t, boolean keepStack){
		// keepStack false clears the stack; true pushes t on top of it.
		setCurrentTool(t, true, false, !keepStack);
	}

	/**
	 * Repaints the tool target.
	 */
	public void repaintTarget(){
		d_target.repaint();
	}

	/**
	 * The current {@link Tool} that is actively receiving events and callback methods from this
	 * class.  Use {@link #getRootTool()} to determine the bottom of the stack.
	 * @return the {@link Tool} currently active.
	 */
	public Tool getCurrentTool(){ return d_currentTool; }

	/**
	 * Returns the stack bottom tool.
	 */
	public Tool getRootTool(){ return d_toolStack.isEmpty() ? d_currentTool : d_toolStack.getLast().tool; }

	/**
	 * Provides a model editor action to be used in menu items and buttons.  This is
	 * only enabled if the current tool is a {@link PropertyEditor}.
	 */
	public Action getToolPropsAction(){ return d_propsAction; }

	/**
	 * Switches the current tool and keeps the stack in step. t must be null or a tool added with
	 * addTool, since its props and action are read. With removeChildren false the existing entries
	 * stay and t is pushed on top of them.
	 */
	protected void setCurrentTool(Tool t, boolean setSelected, boolean sticky, boolean removeChildren){
		if(t == d_currentTool) return;
		Tool oldTool = d_currentTool;
		d_currentTool = t;
		final boolean isModal = d_currentTool != null && getProps(d_currentTool).modal;
		if(removeChildren){
			// A modal tool keeps the bottom entry and stacks on it; any other tool clears the
			// stack and becomes the root. E.g. stack [B, A] with modal C gives [C, A]; with
			// non-modal C it gives [C].
			final int base = isModal ? 1 : 0;
			while(d_toolStack.size() > base){
				final ToolMode m = d_toolStack.pop();
				// The listener is detached while cancelling, so a toolEnded callback raised by
				// cancel cannot pop entries out from under this loop.
				m.tool.removeToolListener(this);
				m.tool.cancel();
				m.tool.addToolListener(this);
				m.end();
			}
		}

		if(d_currentTool != null){
			// Only modal tools let the user toggle stickiness. Non-modal tools are always sticky,
			// so finishing one never returns to a previous tool.
			final boolean stickyModifiable = isModal;
			final boolean activeSticky = sticky || !isModal;
			ToolMode tm = new ToolMode(d_currentTool, activeSticky, stickyModifiable);
			d_toolStack.push(tm);
			tm.begin();
		}

		// Listeners run after the stack is updated, when getCurrentTool already returns the new
		// tool, but before the old tool is deactivated and the new one activated.
		for(ToolChangeListener l : d_toolChangeListeners) l.toolWillChanged(oldTool, d_currentTool);
		if(oldTool != null){
			oldTool.removeToolListener(this);
			if(d_target != null){
				// The dispatcher is detached from the target before its tool is cleared, so no
				// event reaches it without a tool.
				d_target.removeMouseMotionListener(d_eventDispatcher);
				d_target.removeMouseListener(d_eventDispatcher);
				d_target.removeKeyListener(d_eventDispatcher);
				d_target.removeMouseWheelListener(d_eventDispatcher);
				d_eventDispatcher.setTool(null);
			}
			oldTool.deactivate();
			getToolAction(oldTool).setSelected(false);
		}
		d_propsAction.setEnabled(d_currentTool instanceof PropertyEditor);

		if(d_currentTool  != null){
			d_currentTool.activate();
			// Callers reacting to a selection change pass false here because the action is already
			// selected.
			if(setSelected) getToolAction(d_currentTool).setSelected(true);
			if(d_target != null){
				// The dispatcher gets its tool before it is attached, for the same reason.
				d_eventDispatcher.setTool(d_currentTool);
				d_target.addMouseMotionListener(d_eventDispatcher);
				d_target.addMouseListener(d_eventDispatcher);
				d_target.addKeyListener(d_eventDispatcher);
				d_target.addMouseWheelListener(d_eventDispatcher);
			}
			// Pairs with the removal for oldTool above, so only the current tool reports toolEnded
			// to this manager.
			d_currentTool.addToolListener(this);
			d_currentTool.repaintSurface();
		}
	}

	/**
	 * Returns the properties associated with a tool.
	 */
	public ToolProps getProps(Tool t){
		return d_tools.get(t);
	}

	/**
	 * Enables or disables a tool.  Disabled tools will not become current through any
	 * of the action's methods
	 * @param tool the tool in question.
	 * @param enable true to enable, false to disable.
	 */
	public void enableTool(Tool tool, boolean enable){
		getToolAction(tool).setEnabled(enable);
		if(!enable && getCurrentTool() == tool){
			// Falls back to the root tool. If the root itself is being disabled, no tool stays
			// current. The tool must have been added, since its action is read.
			assert !d_toolStack.isEmpty();
			final Tool root = d_toolStack.getLast().tool;
			setCurrentTool(root == tool ? null : root);
		}

	}

	@Override
	public void toolEnded(Tool t, boolean canceled){
		// With one entry or none, the root tool stays current when it ends.
		if(d_toolStack.size() <= 1) return;
		// A sticky tool that finishes normally stays current. A cancelled tool returns to the one
		// below it when there is one.
		if (!canceled && d_toolStack.peek().isSticky()) return;
		// The ending tool must be on top of the stack.
		final ToolMode childMode = d_toolStack.pop();
		assert childMode.tool == t;
		childMode.end();
		// The parent is popped too, because setCurrentTool pushes a fresh entry for it. Its sticky
		// flag is carried over and the rest of the stack is kept. E.g. [C, A] with C ending gives
		// a new entry for A over whatever was below A.
		final ToolMode m = d_toolStack.pop();
		boolean sticky = m.isSticky();
		m.end();
		setCurrentTool(m.tool, true, sticky, false);
	}

	/**Cancels the current tool, if any.
	 **/
	public void cancelCurrentTool(){
		final Tool current = getCurrentTool();
		if(current != null) current.cancel();
	}

	public void setDeviceIntercept(IDeviceListener intercept){
		d_eventDispatcher.setIntercept(intercept);
	}

	 /**
	 * Provides information about a tool within this context. Callers should not use this to obtain the
	 * menuitem, toolbarbtn or action and call methods on it.  Use the provided methods in {@link ToolManager}
	 * to change tools
	 */
	public static class ToolProps{
	    public ToolProps(ToolAction action, JToggleButton btn, JMenuItem menu, boolean modal, Object meta){
	    	this.action = action;
	    	this.toolbarBtn = btn;
	    	this.menuItem = menu;
	    	this.modal = modal;
	    	this.meta = meta;
	    }
	    public final ToolAction action; //can't prevent outsiders from using these objects but they shouldn't try.
	    public final JToggleButton toolbarBtn;
	    public final JMenuItem menuItem;
	    public final boolean modal;
		public final Object meta;
	};

	/**
	 * One stack entry. A sticky entry stays current when its tool ends without cancel. When
	 * modifiable, a left click on the tool's toolbar button toggles stickiness, and a pin on the
	 * icon shows it.
	 */
	private class ToolMode{
		public ToolMode(Tool tool, boolean sticky, boolean stickyModifiable){
			this.tool = tool;
			d_stickyModifiable = stickyModifiable;
			if(d_stickyModifiable){
				d_stickyListener = new MouseAdapter(){
					private boolean d_pressed = false;
					@Override
					public void mousePressed(MouseEvent e){
						// A release counts only after a left press was seen by this listener.
						if(e.getButton() == MouseEvent.BUTTON1){
							d_pressed = true;
						}
					}

					@Override
					public void mouseReleased(MouseEvent e){
						if(e.getButton() == MouseEvent.BUTTON1 && d_pressed){
							d_pressed = false;
							setSticky(!isSticky());
						}
					}
				};
			}else{
				d_stickyListener = null;
			}
			d_sticky = sticky;
		}
		public boolean isSticky(){ return d_sticky; }
		public void setSticky(boolean sticky){
			// Fixed entries ignore changes, so their button icon is never decorated.
			if(!d_stickyModifiable){ return; }
			d_sticky = sticky;
			AbstractButton b = getToolbarButton(tool);
			// The pin is drawn at the bottom right of the existing icon, or used alone when the
			// button has none. Clearing reverses either case.
			if(d_sticky){
				b.setIcon(b.getIcon() != null ? new DecoratedIcon(b.getIcon(), s_stickyIcon, DecoratedIcon.BOTTOM_RIGHT) : s_stickyIcon);
			}else{
				Icon curIcon = b.getIcon();
				if(curIcon instanceof DecoratedIcon){
					b.setIcon(((DecoratedIcon)curIcon).getBase());
				}else if(curIcon == s_stickyIcon){
					b.setIcon(null);
				}
			}
		}
		final public Tool tool;
		private boolean d_sticky = false;
		private final boolean d_stickyModifiable;
		private final MouseAdapter d_stickyListener;

		void begin(){
			// Applies the initial sticky state to the button icon.
			setSticky(d_sticky);
			if(d_stickyListener != null){
				getToolbarButton(tool).addMouseListener(d_stickyListener);
			}
		}

		void end(){
			if(d_stickyListener != null){
				getToolbarButton(tool).removeMouseListener(d_stickyListener);
			}
			// Removes the pin, so the button icon is restored once the entry leaves the stack.
			if(isSticky()){
				setSticky(false);
			}
		}
	}

 	/*this provides the swing dependent code on how to listen for when a tool is currently activated
 	 * this is basically the event call back into the Tool manager
 	 */
	private class ToolActivatedListener implements PropertyChangeListener{
		public ToolActivatedListener(){}
		/**Callback from swing when a selection state changes*/
		@Override
		public void propertyChange(PropertyChangeEvent evt){
			// Only selection is acted on. Deselection events, from the button groups or from
			// setCurrentTool, are ignored.
			if(evt.getPropertyName().equals(Action.SELECTED_KEY) && evt.getNewValue().equals(Boolean.TRUE)){ //when activated
				final ToolAction act = (ToolAction)evt.getSource();
				final Tool newTool = act.getTool();
				// A pick from a button or menu clears the stack. It passes false for setSelected
				// because the action is already selected.
				ToolManager.this.setCurrentTool(newTool, false, false, true);
			}
		}
	}

	/**
	 * An action run by buttons and menu items which edits the properties associated with the
	 * current {@link Tool}.
	 */
	public class ToolPropsAction extends AbstractAction{
		public ToolPropsAction(){
			super(Intl.intl("Tool Properties"), guiUtil.loadTeciIcon("Preferences16.gif"));
			putValue(SHORT_DESCRIPTION, Intl.intl("Tool Properties"));
		}

		@Override
		public void actionPerformed(ActionEvent actionEvent){
			if(d_currentTool instanceof PropertyEditor){
				((PropertyEditor)d_currentTool).editProperties();
			}
		}
	}

	/**
	 * An action that shows the current state of a tool and lets user activate the tool.
	 * Use this to link buttons or menu items to the toggle state (current tool) of a tool.
	 */
	 public class ToolAction extends BooleanAction{
	 	/**
	 	 * Creates a tool action
	 	 * @param t the tool to represent
	 	 * @param name name to assign the action
	 	 * @param desc a short description of what the tool does
	 	 * @param icon icon shown in toolbar area
	 	 */
		public ToolAction(Tool t, String name, String desc, Icon icon){
			super(name, false, icon);
			d_icon = icon;
			d_tool = t;
			putValue(SHORT_DESCRIPTION, desc);
		}

		@Override
		public Icon getIcon(){
			return d_icon;
		}

		/**
		 * Determines if this tool is the current active tool.
		 */
		@Override
		public boolean isSelected(){
			return (Boolean)getValue(SELECTED_KEY);
		}

		/**
		 * Sets this tool to be the active tool if true. In general, only {@link ToolManager} should set this.
		 * Most callers should only call {@link ToolManager#setCurrentTool(Tool, boolean)}
		 */
		@Override
		public void setSelected(boolean val){
			putValue(SELECTED_KEY, val);
		}

		public Tool getTool(){ return d_tool; }

		private Tool d_tool;
		private Icon d_icon;
	}

	/**
	 * Forwards target events to the current tool, chained after the device objects and the
	 * intercept when those are listeners themselves.
	 */
	protected static class EventDispatcher implements IDeviceListener{
		private final Set<Integer> d_pressedKeys;
		private final Set<Integer> d_pressedBtns;
		private final IDeviceManager d_devcMgr;
		private IDeviceListener d_eventListener;
		private Tool d_tool;
		private IDeviceListener d_intercept;

		private EventDispatcher(IDeviceManager devcMgr){
			d_devcMgr = devcMgr;
			d_pressedKeys = new HashSet<Integer>();
			d_pressedBtns = new HashSet<Integer>();
		}

		public void setIntercept(IDeviceListener i){
			d_intercept = i;
			updateListener();
		}

		/**
		 * Clearing the sets means a key or button held across a tool switch sends no release or
		 * drag to the new tool.
		 */
		public void setTool(Tool t){
			d_tool = t;
			updateListener();
			d_pressedKeys.clear();
			d_pressedBtns.clear();
		}

		/**
		 * Builds the chain as keyboard, mouse, intercept, then the tool. When only the tool
		 * qualifies, it is called directly.
		 */
		private void updateListener(){
			final List<EventListener> listeners = new ArrayList<EventListener>();

			Consumer<Object> look4Listener = t -> {
				if(t instanceof EventListener){
					listeners.add((EventListener)t);
				}
			};

			look4Listener.accept(d_devcMgr.getKeyboard());
			look4Listener.accept(d_devcMgr.getMouse());
			look4Listener.accept(d_intercept);
			listeners.add(d_tool);

			if(listeners.size() == 1){
				d_eventListener = d_tool;
			}else{
				d_eventListener = new ChainedDeviceListener(listeners);
			}
		}

		/**
		 * Without an application every event passes. Otherwise, events for components the
		 * application is blocking are dropped.
		 */
		private static boolean isEnabled(ComponentEvent e){
			final Application app = Application.getApp();
			if(app == null) return true;
			return !app.isInputBlocking(e.getComponent());
		}

		@Override
		public void keyPressed(KeyEvent e){
			if(!isEnabled(e)) return ;
			// Repeated presses of a held key are forwarded once, and a release is forwarded only
			// when its press was.
			if(d_pressedKeys.add(e.getKeyCode())){
				d_eventListener.keyPressed(e);
			}
		}

		@Override
		public void keyReleased(KeyEvent e){
			if(!isEnabled(e)) return ;
			if(d_pressedKeys.remove(e.getKeyCode())){
				d_eventListener.keyReleased(e);
			}
		}

		@Override
		public void keyTyped(KeyEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.keyTyped(e);
		}

		@Override
		public void mousePressed(MouseEvent e){
			if(!isEnabled(e)) return ;
			if(d_pressedBtns.add(e.getButton())){
				d_eventListener.mousePressed(e);
			}
		}

		/**
		 * True only when every bit of bit is set in mod. For the single button masks below, that
		 * means the button is down.
		 */
		private static boolean testBit(int mod, int bit){ return (mod&bit) == bit; }

		@Override
		public void mouseDragged(MouseEvent e){
			if(!isEnabled(e)) return ;
			final int mod = e.getModifiersEx();
			final boolean isDrag1 = testBit(mod, MouseEvent.BUTTON1_DOWN_MASK);
			final boolean isDrag2 = testBit(mod, MouseEvent.BUTTON2_DOWN_MASK);
			final boolean isDrag3 = testBit(mod, MouseEvent.BUTTON3_DOWN_MASK);
			// A drag is forwarded only for a held button whose press this dispatcher forwarded.
			if((isDrag1 && d_pressedBtns.contains(MouseEvent.BUTTON1))
			  || (isDrag2 && d_pressedBtns.contains(MouseEvent.BUTTON2))
			  || (isDrag3 && d_pressedBtns.contains(MouseEvent.BUTTON3))
			  ){
				d_eventListener.mouseDragged(e);
			}
		}

		@Override
		public void mouseReleased(MouseEvent e){
			if(!isEnabled(e)) return ;
			if(d_pressedBtns.remove(e.getButton())){
				d_eventListener.mouseReleased(e);
			}
		}

		@Override
		public void mouseClicked(MouseEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.mouseClicked(e);
		}

		@Override
		public void mouseEntered(MouseEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.mouseExited(e);
		}

		@Override
		public void mouseMoved(MouseEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.mouseMoved(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e){
			if(!isEnabled(e)) return ;
			d_eventListener.mouseWheelMoved(e);
		}
	}

	/**
	 * Each event goes only to the listeners that implement the matching interface. The filter is
	 * recomputed on every event.
	 */
	private static class ChainedDeviceListener implements IDeviceListener{
		private final List<EventListener> d_listeners;

		public ChainedDeviceListener(EventListener ... listeners){ this(Arrays.asList(listeners)); }
		public ChainedDeviceListener( List<EventListener> ll){
			d_listeners = ll;
		}

		private <T> Collection<T> filter(Class<T> clazz){
			return theUtil.filter(d_listeners, clazz);
		}
		@Override
		public void mouseDragged(MouseEvent e){
			for(MouseMotionListener l : filter(MouseMotionListener.class)) l.mouseDragged(e);
		}

		@Override
		public void mouseMoved(MouseEvent e){
			for(MouseMotionListener l : filter(MouseMotionListener.class)) l.mouseMoved(e);
		}

		@Override
		public void mouseClicked(MouseEvent e){
			for(MouseListener l : filter(MouseListener.class)) l.mouseClicked(e);
		}

		@Override
		public void mousePressed(MouseEvent e){
			for(MouseListener l : filter(MouseListener.class)) l.mousePressed(e);
		}

		@Override
		public void mouseReleased(MouseEvent e){
			for(MouseListener l : filter(MouseListener.class)) l.mouseReleased(e);
		}

		@Override
		public void mouseEntered(MouseEvent e){
			for(MouseListener l : filter(MouseListener.class)) l.mouseEntered(e);
		}

		@Override
		public void mouseExited(MouseEvent e){
			for(MouseListener l : filter(MouseListener.class)) l.mouseExited(e);
		}

		@Override
		public void keyTyped(KeyEvent e){
			for(KeyListener l : filter(KeyListener.class)) l.keyTyped(e);
		}

		@Override
		public void keyPressed(KeyEvent e){
			for(KeyListener l : filter(KeyListener.class)) l.keyPressed(e);
		}

		@Override
		public void keyReleased(KeyEvent e){
			for(KeyListener l : filter(KeyListener.class)) l.keyReleased(e);
		};

		@Override
		public void mouseWheelMoved(MouseWheelEvent e){
			for(MouseWheelListener l : filter(MouseWheelListener.class)) l.mouseWheelMoved(e);
		};
	}
}
