package melvotra.scene3d.geom;

/** Gives the props of each face of a geometry. */
public interface IPropsSrc {
    /**
     * Implementations may ignore the index, as UniformProps does.
     */
    IPrimProps get(int faceIndex);
}
