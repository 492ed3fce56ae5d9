/*
 * Turns a java.awt.geom.Area into a polygon with one loop per subpath. Each path point is mapped
 * into 3D through lw, and addLoop tidies and reverses each finished loop. The loops are then
 * sorted by decreasing simplePolygonArea before they go to PolyUtil.newPoly.
 */
package melvotra.geometry;

import java.awt.geom.Area;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;

import melvotra.geometry.objs.IPolygon;
import melvotra.geometry.objs.PolyUtil;

/**
 * Area helpers.
 */
public class AreaUtil {
    /**
     * Flattens the area (chordHeight = flatness) into a polygon mapped by lw, one loop per subpath,
     * each loop reversed as {@link ShapeUtil#getBoundaryVerts} does for areas; the largest loop comes first.
     */
    public static IPolygon toPoly(Area area, Matrix4d lw, double chordHeight) {
        List<Point3d[]> loops = new ArrayList<>();
        List<Point3d> loop = new ArrayList<>();
        double[] c = new double[6];
        // A flattened iterator gives only MOVETO, LINETO and CLOSE, since curves are split to
        // within chordHeight, so no other segment type needs handling.
        for (PathIterator it = area.getPathIterator(null, chordHeight); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO:
                    // A MOVETO without an earlier CLOSE still ends the previous subpath.
                    addLoop(loops, loop);
                    loop = new ArrayList<>();
                    loop.add(ShapeUtil.xform(lw, c[0], c[1]));
                    break;
                case PathIterator.SEG_LINETO:
                    loop.add(ShapeUtil.xform(lw, c[0], c[1]));
                    break;
                case PathIterator.SEG_CLOSE:
                    addLoop(loops, loop);
                    loop = new ArrayList<>();
                    break;
            }
        }
        // Flushes a last subpath that had no CLOSE; after a CLOSE the loop is empty and addLoop
        // drops it.
        addLoop(loops, loop);
        loops.sort(Comparator.comparingDouble(l -> -Util3D.simplePolygonArea(Arrays.asList(l)))); // outer loop first
        return PolyUtil.newPoly(loops.toArray(new Point3d[0][]));
    }

    private static void addLoop(List<Point3d[]> loops, List<Point3d> loop) {
        // Drops a repeated closing point: a square given as 5 points, first equal to last, keeps
        // 4.
        if (loop.size() > 1 && loop.get(0).equals(loop.get(loop.size() - 1)))
            loop.remove(loop.size() - 1);
        // Fewer than 3 points enclose no area, so such subpaths are skipped.
        if (loop.size() < 3)
            return;
        Collections.reverse(loop);
        loops.add(loop.toArray(new Point3d[0]));
    }
}
