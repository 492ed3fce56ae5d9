package melvotra.scene3d.picking;

/** The kind of geometry an intersection was found on. */
public enum GeomType {
    /**
     * Declaration order is the ordinal order that EnumSet iteration and compareTo use.
     */
    VERTEX, EDGE, EDGE_VERTEX, FACE, FACE_EDGE, FACE_VERTEX
}
