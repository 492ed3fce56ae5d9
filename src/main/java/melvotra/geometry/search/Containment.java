package melvotra.geometry.search;

/**
 * Result of testing a volume against a search region. {@link #INSIDE} and {@link #INTERSECTS} are positive.
 */
public enum Containment {
    INSIDE(true),
    INTERSECTS(true),
    OUTSIDE(false);

    /**
     * Lets callers treat INSIDE and INTERSECTS alike.
     */
    public final boolean positive;

    Containment(boolean positive) {
        this.positive = positive;
    }
}
