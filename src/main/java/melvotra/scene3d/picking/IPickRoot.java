package melvotra.scene3d.picking;

/** The scene a GeomPicker searches; supplied by the program using the library. */
public interface IPickRoot {
    /**
     * Each call begins a new session over the scene.
     */
    IPickSession beginPicking();
}
