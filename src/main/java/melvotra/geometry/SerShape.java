/*
 * Copies a Shape's path into plain arrays so it can be serialized: one type code per segment and a
 * fixed six-value coordinate record per segment. getShape replays those records into a new
 * Path2D.Double with the saved winding rule. A source that was an Area is rebuilt as a new Area
 * from that path. The fields are set only in the constructor.
 */
package melvotra.geometry;

import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Serializable form of a Shape: winding rule and path segments; an Area comes back as an Area.
 */
public class SerShape implements Serializable {
    private static final long serialVersionUID = 1L;

    private final int d_winding;
    private final boolean d_isArea;
    private final int[] d_types;
    private final double[] d_coords;

    public SerShape(Shape s) {
        d_isArea = s instanceof Area;
        PathIterator it = s.getPathIterator(null);
        d_winding = it.getWindingRule();
        // Both buffers grow by doubling, and coords always keeps six slots per type slot (96 =
        // 16*6, then n*12 = 2n*6), so offset n*6 stays in range.
        int[] types = new int[16];
        double[] coords = new double[96];
        double[] seg = new double[6];
        int n = 0;
        for (; !it.isDone(); it.next(), n++) {
            if (n == types.length) {
                types = Arrays.copyOf(types, n * 2);
                coords = Arrays.copyOf(coords, n * 12);
            }
            // currentSegment returns the segment type and fills up to six values. All six are
            // copied, unused slots included, so every segment keeps a fixed-size record.
            types[n] = it.currentSegment(seg);
            System.arraycopy(seg, 0, coords, n * 6, 6);
        }
        // Trim to the n segments actually read; an empty path gives zero-length arrays.
        d_types = Arrays.copyOf(types, n);
        d_coords = Arrays.copyOf(coords, n * 6);
    }

    public Shape getShape() {
        Path2D.Double p = new Path2D.Double(d_winding);
        for (int i = 0; i < d_types.length; i++) {
            // c is this segment's record offset. MOVETO and LINETO read one point, QUADTO two,
            // CUBICTO three and CLOSE none.
            int c = i * 6;
            switch (d_types[i]) {
                case PathIterator.SEG_MOVETO:
                    p.moveTo(d_coords[c], d_coords[c + 1]);
                    break;
                case PathIterator.SEG_LINETO:
                    p.lineTo(d_coords[c], d_coords[c + 1]);
                    break;
                case PathIterator.SEG_QUADTO:
                    p.quadTo(d_coords[c], d_coords[c + 1], d_coords[c + 2], d_coords[c + 3]);
                    break;
                case PathIterator.SEG_CUBICTO:
                    p.curveTo(d_coords[c], d_coords[c + 1], d_coords[c + 2], d_coords[c + 3], d_coords[c + 4],
                            d_coords[c + 5]);
                    break;
                case PathIterator.SEG_CLOSE:
                    p.closePath();
                    break;
            }
        }
        return d_isArea ? new Area(p) : p;
    }
}
