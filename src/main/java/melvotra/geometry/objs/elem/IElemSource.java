package melvotra.geometry.objs.elem;

/** Gives one element (orientation, uv, ...) per primitive of a geometry. */
public interface IElemSource<T> {
    /**
     * prim is counted from the start of this source's own range; Concat passes local indices.
     */
    T getPrimElement(int prim);
}
