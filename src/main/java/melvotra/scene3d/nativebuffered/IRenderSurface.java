package melvotra.scene3d.nativebuffered;

import melvotra.util.Keyable;

/**
 * A surface the native side renders into, identified by its key. Render
 * requests may be paused; those made while paused are rendered on resume.
 */
public interface IRenderSurface extends Keyable {

   public void setRootPanel(RenderPanel panel);

   public RenderPanel getRootPanel();

   public void updateLayout();

   public void setSize(int width, int height);

   public int getWidth();

   public int getHeight();

   /**
    * Pauses nest. Each pauseRender needs a matching resumeRender, and requests made in between
    * render on the last resume.
    */
   public void pauseRender();

   /** Renders the whole surface */
   public void render();

   /** Renders the given part (OpenGL convention, (0,0) bottom left) */
   public void render(Viewport viewport);

   public void resumeRender();

   public void resumeRender(boolean always);

   public void repaint();
}
