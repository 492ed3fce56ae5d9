package melvotra.geometry.objs.transform;

import java.awt.geom.NoninvertibleTransformException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

/**
 * An immutable 3D transform.
 */
public interface ITransform extends Serializable {
    /** Returns this * other (other is applied first). */
    ITransform concatenate(ITransform other);

    boolean isIdentity();

    /**
     * Throws when the transform is singular.
     */
    ITransform invert() throws NoninvertibleTransformException;

    /** Gets the matrix of this transform; the result may be modified when copy is true. */
    Matrix4d toMatrix(boolean copy);
}
