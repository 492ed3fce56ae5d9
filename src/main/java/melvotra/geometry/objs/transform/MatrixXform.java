/*
 * Implements ITransform with a private 4x4 matrix that is copied on construction and never changed
 * afterwards. Each operation that produces a transform builds a new matrix.
 */
package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;

import javax.vecmath.Matrix4d;

import melvotra.geometry.GeomConstants;

/**
 * An {@link ITransform} backed by a 4x4 matrix.
 */
public class MatrixXform implements ITransform {
    private static final long serialVersionUID = 1L;

    private final Matrix4d d_mat;

    public MatrixXform(Matrix4d mat) {
        // The copy keeps a caller's later changes to mat out of this transform.
        d_mat = new Matrix4d(mat);
    }

    @Override
    public ITransform concatenate(ITransform other) {
        // An identity operand is skipped and the other transform is returned as it is, without
        // building a new matrix.
        if (other.isIdentity())
            return this;
        if (isIdentity())
            return other;
        Matrix4d m = new Matrix4d(d_mat);
        // The product is this matrix times the other one, so the other transform is applied first.
        m.mul(other.toMatrix(false));
        return new MatrixXform(m);
    }

    @Override
    public boolean isIdentity() {
        // Equality is exact, so an identity with any rounding error counts as a general transform.
        return d_mat.equals(GeomConstants.IDENTITY4d);
    }

    @Override
    public ITransform invert() throws NoninvertibleTransformException {
        // A determinant near zero is treated as singular before invert is called.
        if (Math.abs(d_mat.determinant()) < 1e-300)
            throw new NoninvertibleTransformException("Singular matrix");
        Matrix4d m = new Matrix4d(d_mat);
        m.invert();
        return new MatrixXform(m);
    }

    @Override
    public Matrix4d toMatrix(boolean copy) {
        // With copy false the internal matrix is returned; callers must not modify it.
        return copy ? new Matrix4d(d_mat) : d_mat;
    }
}
