package melvotra.geometry.search;

/**
 * Receives the objects found by a search, with their containment.
 */
@FunctionalInterface
public interface IResult<T> {
    /**
     * c says whether obj lies wholly inside the region or crosses it.
     */
    void mark(T obj, Containment c);
}
