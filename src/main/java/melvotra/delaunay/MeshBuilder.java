package melvotra.delaunay;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point2d;

/** Collects the edges of a planar graph, welding points closer than a tolerance. */
public class MeshBuilder {
	private final double d_weldTol;
	private final List<Point2d> d_points = new ArrayList<>();
	/** Edges as point index pairs, low index first */
	private final Set<List<Integer>> d_edges = new LinkedHashSet<>();

	public MeshBuilder(double weldTol) {
		d_weldTol = weldTol;
	}

	private int index(Point2d p) {
		for (int i = 0; i < d_points.size(); i++) {
			if (d_points.get(i).distance(p) <= d_weldTol)
				return i;
		}
		d_points.add(p);
		return d_points.size() - 1;
	}

	/** Adds edge a-b; zero-length and repeated edges are dropped */
	public void addEdge(Point2d a, Point2d b) {
		int ia = index(a), ib = index(b);
		if (ia != ib)
			d_edges.add(List.of(Math.min(ia, ib), Math.max(ia, ib)));
	}

	public Mesh build() {
		int[] edges = new int[d_edges.size() * 2];
		int k = 0;
		for (List<Integer> e : d_edges) {
			edges[k++] = e.get(0);
			edges[k++] = e.get(1);
		}
		return new Mesh(d_points.toArray(new Point2d[d_points.size()]), edges);
	}
}
