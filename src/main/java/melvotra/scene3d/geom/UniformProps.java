package melvotra.scene3d.geom;

/** The same props for every face. */
public class UniformProps implements IPropsSrc {
    private final IPrimProps d_props;

    public UniformProps(IPrimProps props) {
        d_props = props;
    }

    @Override
    public IPrimProps get(int faceIndex) {
        // Returns the same instance for any index, with no range check.
        return d_props;
    }
}
