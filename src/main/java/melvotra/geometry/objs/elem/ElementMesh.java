package melvotra.geometry.objs.elem;

import java.util.List;

/** Elements indexed per mesh primitive or primitive vertex: indices point into elements. */
public class ElementMesh<T> {
    /** How indices map onto the mesh: one element for all, one index per prim, or one per prim vertex. */
    public enum Mapping {
        ALL_SAME, PER_PRIM, PER_PRIM_VERTEX
    }

    public final Mapping mapping;
    public final List<T> elements;
    /** Empty means the identity mapping. */
    public final int[] indices;
    public final int vertsPerPrim;

    /**
     * The list and the array are stored as given, without copying.
     */
    public ElementMesh(Mapping mapping, List<T> elements, int[] indices, int vertsPerPrim) {
        this.mapping = mapping;
        this.elements = elements;
        this.indices = indices;
        this.vertsPerPrim = vertsPerPrim;
    }
}
