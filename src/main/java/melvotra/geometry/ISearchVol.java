package melvotra.geometry;

/**
 * Marker for a volume that can be searched / merged into bounds.
 */
public interface ISearchVol {
}
