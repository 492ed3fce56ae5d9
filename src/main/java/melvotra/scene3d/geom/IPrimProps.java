package melvotra.scene3d.geom;

import java.awt.Color;

/** Display properties of a primitive (colour, material, width, layer, alpha and option bits). */
public interface IPrimProps {
    /** True if any of the option bits in mask is set (bit 2: ignore hits whose normal faces away from the viewer). */
    boolean testOptions(int mask);

    /**
     * White, no material, width 1, layer 0, alpha 1, no option bits.
     */
    IPrimProps DEF = new GenericProps(Color.WHITE, null, 1, 0, 1, 0);

    /** Plain holder of the properties. */
    class GenericProps implements IPrimProps {
        public final Color color;
        public final IMaterial material;
        public final double width;
        public final int layer;
        public final double alpha;
        public final int options;

        public GenericProps(Color color, IMaterial material, double width, int layer, double alpha, int options) {
            this.color = color;
            this.material = material;
            this.width = width;
            this.layer = layer;
            this.alpha = alpha;
            this.options = options;
        }

        @Override
        public boolean testOptions(int mask) {
            // Example: options 4 gives true for mask 4 or 6 and false for mask 2.
            return (options & mask) != 0;
        }
    }
}
