/*
 * Deserializes a version 1.3 transformed geometry and, through readResolve, replaces it with a
 * geometry node. readObject first turns a Matrix4d transform into a MatrixXform. readResolve then
 * builds a new node around a plain geometry, or applies the transform to an existing node. Any
 * other geom value resolves to null.
 */
package melvotra.legacy.v13.geometry.objs;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Matrix4d;

import melvotra.geometry.objs.IGeom;
import melvotra.geometry.objs.node.GeomNodeUtil;
import melvotra.geometry.objs.node.IGeomNode;
import melvotra.geometry.objs.transform.ITransform;
import melvotra.geometry.objs.transform.MatrixXform;
import melvotra.util.theUtil;

/**
 * 
 * Legacy class for converting version 1.3 transformed geoms into the new geom node format
 *
 */
public class TransformedGeom implements Serializable
{
	private static final long serialVersionUID = 1;
	
	@SuppressWarnings("unused") // For readObject
	private Object xform;
	
	public Object geom;
	
	private void readObject(ObjectInputStream aInputStream) throws IOException, ClassNotFoundException
	{
		aInputStream.defaultReadObject();
		
		if (xform instanceof Matrix4d)
		{
			try
			{
				// readResolve casts xform to ITransform, so it relies on this swap. If the swap
				// fails, only a stack trace is printed.
				theUtil.assignFinalField(this, TransformedGeom.class, "xform", new MatrixXform((Matrix4d)xform));
			}
			catch (Throwable ex)
			{
				ex.printStackTrace();
			}
		}
	}
	
	@SuppressWarnings("unused")
	private Object readResolve() throws ObjectStreamException
	{
		if (geom instanceof IGeom)
		{
			// A plain geometry is wrapped in a new node that carries the transform.
			return GeomNodeUtil.newNode((ITransform)xform, (IGeom)geom);
		}
		else if (geom instanceof IGeomNode)
		{
			return ((IGeomNode) geom).transform((ITransform) xform);
		}
		else
		{
			return null;
		}
	}
}
