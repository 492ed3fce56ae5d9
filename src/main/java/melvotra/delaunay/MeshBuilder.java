package melvotra.delaunay;

import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/** Collects the edges of a planar graph, welding points closer than a tolerance. */
public class MeshBuilder {
	private final double d_weldTol;
	private final List<Point2d> d_points = new ArrayList<>();
	/** Edges as point index pairs; an edge given twice stays twice (the even-odd rule counts it twice) */
	private final List<Integer> d_edges = new ArrayList<>();

	public MeshBuilder(double weldTol) {
		d_weldTol = weldTol;
	}

	/**
	 * Linear scan: the first stored point within weldTol wins, so where a weld lands depends on
	 * insertion order.
	 */
	private int index(Point2d p) {
		for (int i = 0; i < d_points.size(); i++) {
			if (d_points.get(i).distance(p) <= d_weldTol)
				return i;
		}
		d_points.add(p);
		return d_points.size() - 1;
	}

	/** Adds edge a-b; zero-length edges are dropped */
	public void addEdge(Point2d a, Point2d b) {
		int ia = index(a), ib = index(b);
		// Ends that weld to the same stored point count as zero length even when a and b differ.
		if (ia != ib) {
			d_edges.add(ia);
			d_edges.add(ib);
		}
	}

	public Mesh build() {
		int[] edges = new int[d_edges.size()];
		for (int i = 0; i < edges.length; i++)
			edges[i] = d_edges.get(i);
		return new Mesh(d_points.toArray(new Point2d[d_points.size()]), edges);
	}
}
