/*
 * AWT Canvas that shows native rendering, passing surface state such as key, size, layout and
 * depth reads to a helper RenderWindow. A render request goes through the render counter to
 * forceRender, which runs the Painter on the AWT event thread. The Painter flushes queued native
 * calls, creates native resources when first needed, locks the surface, calls the pluggable
 * renderer, then unlocks. d_canRender is set in addNotify, cleared in removeNotify and held false
 * while a paint runs, so paints before the peer exists, after removal or nested inside another
 * paint are skipped. removeNotify frees native resources and resets the flags, so the next paint
 * creates them again.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Canvas;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.concurrent.Callable;
import java.util.function.BiConsumer;

import melvotra.io.nativexfer.Native;

public class RenderComponent extends Canvas
    implements IConcreteRenderSurface
{
	/**
	 * Set once resource creation has been tried, even if it failed, so initResources does not
	 * retry until removeNotify clears it.
	 */
	private boolean d_nativeSurfaceCreated = false;
    private boolean d_canRender = false;
    /**
     * Result of the last native initResources call; it is what the public initResources returns.
     */
    private boolean d_resourcesValid = false;
    /**
     * Called with the helper surface and the clipping viewport on each paint;
     * ARenderSurface::render is the default.
     */
    private BiConsumer<RenderWindow, Viewport> d_renderer;
    private final RenderWindow d_helperSurface;
    private final Painter d_painter;
	/**
	 * The overrides send forced renders to forceRender and give a viewport covering the whole
	 * component.
	 */
	private final ARenderCounter d_renderCounter = new ARenderCounter() {
        @Override
        protected void forceRender(Viewport vp) {
			RenderComponent.this.forceRender(vp);
        }
		@Override
		protected Viewport getFullVP() {
			return new Viewport(0, 0, getWidth(), getHeight());
		}
	};

    private native void lock(int key);
	private native void unlock(int key);
    private native boolean initResources(int key, int shareKey);
    private native void freeResources(int key);
	private void lock() {
		Native.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				lock(getKey());
			}
		});
	}
	private void unlock() {
		Native.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				unlock(getKey());
			}
		});
	}
	private void freeResources() {
		Native.invokeAndWait(new Runnable() {
			@Override
			public void run() {
				freeResources(getKey());
			}
		});
	}
	private boolean initResources(IRenderSurface sharingSurface) {
		return Native.invokeAndWait(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// A key of 0 tells the native side that no context is shared.
				int shareKey = (sharingSurface == null) ? 0 : sharingSurface.getKey();
				return initResources(getKey(), shareKey);
			}
		}).booleanValue();
	}

    public RenderComponent() {
        this(null);
    }

    public RenderComponent(IRenderSurface sharingSurface) {
        this.d_helperSurface = new RenderWindow(sharingSurface);
		d_renderer = ARenderSurface::render;
        this.d_painter = new Painter();
		setMinimumSize(new Dimension(0,0));
	}

	public void setRenderer(BiConsumer<RenderWindow, Viewport> renderer) {
		d_renderer = renderer;
	}

	public void setToDefaultRenderer() {
		d_renderer = ARenderSurface::render;
	}

	public RenderWindow getRenderSurface() {
		return d_helperSurface;
	}

	public boolean isInitialized() {
		return d_nativeSurfaceCreated;
	}

	public void setSharingSurface(IRenderSurface sharingSurface) {
		// Sharing must be chosen before native resources exist; this is only checked when
		// assertions are enabled.
		assert !d_nativeSurfaceCreated;
		d_helperSurface.setSharingSurface(sharingSurface);
	}

	@Override
	public Cursor getCursor() {
		Container parent = getParent();
		if (parent != null) {
			Cursor parentCursor = parent.getCursor();
			// A wait cursor on the parent takes priority over this canvas's own cursor.
			if (parentCursor.equals(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR))) {
				return parentCursor;
			}
		}
		return super.getCursor();
	}

    /**
     * @return true if initialization was successful
     */
	public boolean initResources() {
		if (!d_nativeSurfaceCreated) {
            IRenderSurface sharingSurface = d_helperSurface.getSharingSurface();
            // If the component to share with has no resources yet, this one is created unshared
            // and the other is pointed back at it. Whichever of the two initialises first owns the
            // context and the second shares it.
            if ((sharingSurface instanceof RenderComponent)
                    && !((RenderComponent)sharingSurface).isInitialized()) {
                RenderComponent otherComponent = (RenderComponent)sharingSurface;
                otherComponent.setSharingSurface(this);
                sharingSurface = null;
            }
            d_resourcesValid = initResources(sharingSurface);
			d_nativeSurfaceCreated = true;
		}
		return d_resourcesValid;
	}

    @Override
    public float getZValue(int x, int y) {
        return d_helperSurface.getZValue(x, y);
    }

    @Override
    public void setSize(int w, int h) {
        super.setSize(w,h);
        d_helperSurface.setSize(w,h);
    }
	@Override
	public void setBounds(int x, int y, int w, int h) {
		super.setBounds(x,y,w,h);
		d_helperSurface.setSize(w,h);
	}

    @Override
    public void setRootPanel(RenderPanel panel) {
        d_helperSurface.setRootPanel(panel);
    }
    @Override
    public RenderPanel getRootPanel() {
        return d_helperSurface.getRootPanel();
    }
    @Override
    public void updateLayout() {
        d_helperSurface.updateLayout();
    }

	@Override
	public void addNotify() {
		super.addNotify();
		d_canRender = true;
        setVisible(false);
        setVisible(true);
	}

	@Override
	public void removeNotify() {
        d_canRender = false;
		// Runs calls still queued for this surface before its native resources are freed.
		Native.manager.flush();
        freeResources();
        d_nativeSurfaceCreated = false;
		d_resourcesValid = false;
		super.removeNotify();
	}


	public void redraw() {
		render();
	}

	@Override
	public void update(Graphics g) {
		paint(g);
	}

	@Override
	public void repaint() {
        super.repaint();
	}

	@Override
	public void paint(Graphics g) {
		//This is where system-generated paint events will be sent to the renderer.
		render(new Viewport(0,0,getWidth(),getHeight()));
	}

	/**
	 * @param vp The viewport to render.
	 *           NOTE: What is required here is the viewport in OpenGL coordinates,
	 *               with bottom left = (0,0)
	 */
	protected synchronized void forceRender(Viewport vp) {
        d_painter.d_clippingVP = vp;
		// On the event thread the paint runs at once. From any other thread the Painter is queued,
		// and it reads d_clippingVP only when it runs, so a later forceRender before then replaces
		// the viewport.
		if (EventQueue.isDispatchThread()) {
			d_painter.run();
		} else {
			try {
				EventQueue.invokeLater(d_painter);
			} catch (Exception ex) {
				System.err.println("Render thread interrupted.");
			}
		}
	}
	
	private class Painter implements Runnable {
		/**
		 * Volatile because it is written by the calling thread and read on the event thread.
		 */
		private volatile Viewport d_clippingVP;
		public Painter() {
			super();
		}
	    public void run() {
	    	// Guard against painting before addNotify, after removeNotify, or during a paint
	    	// already in progress.
	    	if (!d_canRender) return;
	    	d_canRender = false;
			Native.manager.flush();
	    	//Do render
	    	initResources();
	    	d_helperSurface.getFPSTimer().start();
			lock();
			try {
				d_renderer.accept(d_helperSurface, d_clippingVP);
			} finally {
				unlock();
				d_helperSurface.getFPSTimer().stop();
				// Restored in finally so an exception in the renderer does not stop all later
				// paints.
				d_canRender = true;
			}
	    }
	}

	@Override
	public Integer getKey() {
		return d_helperSurface.getKey();
	}
	
	/**
	 * Return a viewport corresponding to the given AWT rectangle
	 */
	private final Viewport rectToVp(Rectangle rect) {
		if (rect == null)
			return new Viewport(0,0, getWidth(), getHeight());
		final int width = rect.width;
		final int height = rect.height;
		final int x = rect.x;
		// Flips y from AWT's top-left origin to OpenGL's bottom-left. For height 100 and a rect at
		// y=10 with height 20, this gives 100 - 30 - 1 = 69.
		final int y = getHeight() - (rect.y + rect.height) - 1;
		return new Viewport(x, y, width, height);
	}

	@Override
	public void pauseRender() {
		d_renderCounter.pauseRender();
	}

	@Override
	public void render() {
		d_renderCounter.render();
	}

	@Override
	public void render(Viewport vp) {
		d_renderCounter.render(vp);
	}

	@Override
	public void resumeRender() {
		d_renderCounter.resumeRender();
	}

	@Override
	public void resumeRender(boolean always) {
		d_renderCounter.resumeRender(always);
	}
}
