package melvotra.scene3d.nativebuffered;

/** A render component holding others, placed by its layout manager. */
public interface IRenderContainer extends IRenderComponent {

   public void setLayoutManager(ILayoutManager layoutManager);

   public ILayoutManager getLayoutManager();
}
