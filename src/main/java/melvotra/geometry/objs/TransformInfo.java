package melvotra.geometry.objs;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.transform.ITransform;

/** A transform with its matrix, handed to IGeom.transform. */
public class TransformInfo {
	private final ITransform d_xform;
	private Matrix4d d_matrix;

	public TransformInfo(ITransform xform) {
		d_xform = xform;
	}

	public boolean isIdentity() {
		return d_xform.isIdentity();
	}

	/** The transform's matrix (shared; do not modify) */
	public Matrix4d getMatrix() {
		// Built on first use and cached; later calls return the same matrix object.
		if (d_matrix == null)
			d_matrix = d_xform.toMatrix(false);
		return d_matrix;
	}
}
