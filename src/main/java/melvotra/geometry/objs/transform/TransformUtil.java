/*
 * Provides the shared identity transform and builds translation transforms as matrices.
 */
package melvotra.geometry.objs.transform;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;

/**
 * Transform constants and factories.
 */
public class TransformUtil {
    public static final ITransform IDENTITY = new MatrixXform(GeomConstants.IDENTITY4d);

    public static ITransform translate(double x, double y, double z) {
        Matrix4d m = new Matrix4d(GeomConstants.IDENTITY4d);
        // The offsets go in the last column, so a point (px,py,pz) becomes (px+x, py+y, pz+z).
        m.m03 = x;
        m.m13 = y;
        m.m23 = z;
        return new MatrixXform(m);
    }
}
