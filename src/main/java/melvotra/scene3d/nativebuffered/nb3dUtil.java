/*
 * Defines how the renderer's point, vector, matrix, colour and viewport types are encoded on
 * native streams, and gives the matching read helpers. registerTypes installs the writers, and the
 * Matrix4d and Color readers, in the stream's shared registry. A reader must take fields in the
 * same order the writer put them out.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Color;
import java.awt.Dimension;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Point4d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.INativeStream;

/**
 * Stream formats of the renderer's value types: points and vectors as their
 * doubles, Matrix4d as 16 doubles row by row, Color as 4 floats RGBA (0..1),
 * Viewport as 4 ints (x, y, width, height).
 */
public class nb3dUtil {

   /**
    * Read and set only inside the synchronized registerTypes, so it needs no volatile.
    */
   private static boolean s_registered = false;

   private nb3dUtil() {
   }

   /** Registers the writers of the types above and the Matrix4d and Color readers (once) */
   public static synchronized void registerTypes() {

      if (s_registered) {
         return;
      }
      s_registered = true;
      ABufferedNativeStream.registerWriter(Point2d.class, (m, p) -> m.writeDoubles(p.x, p.y));
      ABufferedNativeStream.registerWriter(Point3d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Vector3d.class, nb3dUtil::write);
      ABufferedNativeStream.registerWriter(Point4d.class, (m, p) -> m.writeDoubles(p.x, p.y, p.z, p.w));
      ABufferedNativeStream.registerWriter(Matrix4d.class, nb3dUtil::write);
      // getRGBComponents(null) allocates a new four-float array in RGBA order with each component
      // from 0 to 1; for example, opaque red is written as 1, 0, 0, 1. readColor reads those four
      // values back.
      ABufferedNativeStream.registerWriter(Color.class, (m, c) -> m.writeFloats(c.getRGBComponents(null)));
      ABufferedNativeStream.registerWriter(Viewport.class, (m, v) -> m.writeInts(v.x, v.y, v.width, v.height));

      // Only Matrix4d and Color get registered readers. The other types are read by calling the
      // helpers below directly.
      ABufferedNativeStream.registerReader(Matrix4d.class, nb3dUtil::readMatrix);
      ABufferedNativeStream.registerReader(Color.class, nb3dUtil::readColor);
   }

   /** Writes x, y, z */
   public static void write(INativeStream m, Tuple3d t) {

      m.writeDoubles(t.x, t.y, t.z);
   }

   /** Writes the 16 values row by row */
   public static void write(INativeStream m, Matrix4d mat) {

      // Element (r, c) goes out at index 4r + c. This is the row-major order the
      // Matrix4d(double[]) constructor in readMatrix expects, so a written matrix reads back
      // unchanged.
      for (int r = 0; r < 4; r++) {
         for (int c = 0; c < 4; c++) {
            m.writeDouble(mat.getElement(r, c));
         }
      }
   }

   public static Point2d readP2d(INativeStream m) {

      // Java evaluates constructor arguments left to right, so the first double read becomes x and
      // the second becomes y. Every reader below relies on this.
      return new Point2d(m.readDouble(), m.readDouble());
   }

   public static Point3d readP3d(INativeStream m) {

      return new Point3d(m.readDouble(), m.readDouble(), m.readDouble());
   }

   public static Vector3d readV3d(INativeStream m) {

      return new Vector3d(m.readDouble(), m.readDouble(), m.readDouble());
   }

   public static Point4d readP4d(INativeStream m) {

      return new Point4d(m.readDouble(), m.readDouble(), m.readDouble(), m.readDouble());
   }

   public static Matrix4d readMatrix(INativeStream m) {

      double[] v = new double[16];
      m.readDoubles(v);
      return new Matrix4d(v);
   }

   public static Color readColor(INativeStream m) {

      return new Color(m.readFloat(), m.readFloat(), m.readFloat(), m.readFloat());
   }

   public static Dimension readDimension(INativeStream m) {

      // Reads width, then height, as two ints.
      return new Dimension(m.readInt(), m.readInt());
   }
}
