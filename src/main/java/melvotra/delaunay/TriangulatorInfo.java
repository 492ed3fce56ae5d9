package melvotra.delaunay;

import javax.vecmath.Point2d;

/** Result of a triangulation: points and 3 point indices per triangle. */
public class TriangulatorInfo {
	public Point2d[] points;
	/**
	 * Triangle k uses points triangles[3k], triangles[3k+1] and triangles[3k+2].
	 */
	public int[] triangles;

	public TriangulatorInfo(Point2d[] points, int[] triangles) {
		this.points = points;
		this.triangles = triangles;
	}
}
