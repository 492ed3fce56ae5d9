package melvotra.delaunay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.vecmath.Point2d;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.operation.polygonize.Polygonizer;
import org.locationtech.jts.triangulate.polygon.ConstrainedDelaunayTriangulator;

/** A planar edge graph that triangulates its interior (edges noded and faces formed by jts-core, triangles by its constrained Delaunay triangulator). */
public class Mesh {
	private final Point2d[] d_points;
	/** Point index pairs */
	private final int[] d_edges;
	private TriangulatorInfo d_output;

	Mesh(Point2d[] points, int[] edges) {
		d_points = points;
		d_edges = edges;
	}

	/**
	 * Triangulates the regions inside the edges by the even-odd rule. The output points are the input
	 * points (same instances, same order), then the points where edges cross.
	 *
	 * @param indexOffset Added to every output triangle index
	 * @param snapTol     Not used
	 * @return False if the triangulation failed
	 */
	public boolean triangulateEvenOdd(int indexOffset, double snapTol) {
		// With under three points or no edges no face can be enclosed.
		if (d_points.length < 3 || d_edges.length == 0)
			return false;
		GeometryFactory gf = new GeometryFactory();
		// Lets triangle corners at input points reuse their index; two input points at the same
		// x,y keep the later index.
		Map<Coordinate, Integer> index = new HashMap<>();
		Coordinate[] coords = new Coordinate[d_points.length];
		for (int i = 0; i < d_points.length; i++) {
			coords[i] = new Coordinate(d_points[i].x, d_points[i].y);
			index.put(coords[i], i);
		}
		LineString[] lines = new LineString[d_edges.length / 2];
		for (int i = 0; i < d_edges.length; i += 2)
			lines[i / 2] = gf.createLineString(new Coordinate[] { coords[d_edges[i]], coords[d_edges[i + 1]] });
		List<Point2d> points = new ArrayList<>(Arrays.asList(d_points));
		List<Integer> out = new ArrayList<>();
		try {
			Polygonizer faces = new Polygonizer();
			faces.add(gf.createMultiLineString(lines).union()); // union nodes the edges where they cross
			for (Object o : faces.getPolygons()) {
				Polygon face = (Polygon) o;
				Coordinate in = face.getInteriorPoint().getCoordinate();
				// Faces come from all noded edges; only those whose interior point is inside by
				// the even-odd rule are triangulated, so a face between nested loops is skipped.
				if (!inside(in.x, in.y))
					continue;
				Geometry tris = ConstrainedDelaunayTriangulator.triangulate(face);
				for (int t = 0; t < tris.getNumGeometries(); t++) {
					// A triangle polygon's ring repeats its first coordinate; only the first three
					// are used.
					Coordinate[] c = tris.getGeometryN(t).getCoordinates();
					// Sign of the 2D cross product: (0,0),(1,0),(0,1) gives 1 > 0 and keeps its
					// order; clockwise triangles are emitted reversed, so every output triangle is
					// counter-clockwise.
					boolean ccw = (c[1].x - c[0].x) * (c[2].y - c[0].y) - (c[1].y - c[0].y) * (c[2].x - c[0].x) > 0;
					for (int j = 0; j < 3; j++)
						out.add(indexOf(c[ccw ? j : 2 - j], index, points) + indexOffset);
				}
			}
		} catch (RuntimeException e) {
			// Any runtime exception from the library yields false and leaves d_output as it was.
			return false;
		}
		int[] tris = new int[out.size()];
		for (int i = 0; i < tris.length; i++)
			tris[i] = out.get(i);
		d_output = new TriangulatorInfo(points.toArray(new Point2d[points.size()]), tris);
		return true;
	}

	/** Index of point c, added if it is a new (crossing) point */
	private static int indexOf(Coordinate c, Map<Coordinate, Integer> index, List<Point2d> points) {
		Integer i = index.get(c);
		if (i == null) {
			i = points.size();
			index.put(c, i);
			points.add(new Point2d(c.x, c.y));
		}
		return i;
	}

	/** Even-odd rule: a ray from (x,y) towards +x crosses the edges an odd number of times */
	private boolean inside(double x, double y) {
		boolean in = false;
		for (int i = 0; i < d_edges.length; i += 2) {
			Point2d a = d_points[d_edges[i]], b = d_points[d_edges[i + 1]];
			// Half-open test: a vertex at the ray's height counts once, and horizontal edges never
			// reach the division.
			if ((a.y > y) != (b.y > y) && x < a.x + (y - a.y) * (b.x - a.x) / (b.y - a.y))
				in = !in;
		}
		return in;
	}

	/** Output of the last successful {@link #triangulateEvenOdd(int, double)} */
	public TriangulatorInfo getOutput() {
		return d_output;
	}
}
