package melvotra.geometry.search;

/**
 * Tests an object (usually a bounding box) against a search region.
 */
@FunctionalInterface
public interface ITest<T> {
    /**
     * The positive flag of the result tells whether obj overlaps the region.
     */
    Containment test(T obj);
}
