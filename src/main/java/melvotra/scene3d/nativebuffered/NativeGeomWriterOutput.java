/*
 * Forwards each ObjectOutput call to a native stream, so GeomWriter can write material data
 * straight into a command that is being built.
 */
package melvotra.scene3d.nativebuffered;

import java.io.IOException;
import java.io.ObjectOutput;

import melvotra.io.nativexfer.INativeStream;

/**
 * Adapts {@link melvotra.scene3d.GeomWriter} output to an {@link INativeStream}.
 * Keyables are written as their keys. Flushing is left to the stream's owner,
 * since the data is part of a larger command.
 */
public class NativeGeomWriterOutput implements ObjectOutput {

   private final INativeStream d_stream;

   public NativeGeomWriterOutput(INativeStream stream) {

      d_stream = stream;
   }

   /**
    * GeomWriter passes textures and images here, so how they are encoded is decided entirely by
    * the stream.
    */
   @Override
   public void writeObject(Object obj) throws IOException {

      d_stream.writeObject(obj);
   }

   @Override
   public void write(int b) throws IOException {

      d_stream.write(b);
   }

   @Override
   public void write(byte[] b) throws IOException {

      d_stream.write(b);
   }

   @Override
   public void write(byte[] b, int off, int len) throws IOException {

      d_stream.write(b, off, len);
   }

   @Override
   public void writeBoolean(boolean v) throws IOException {

      d_stream.writeBoolean(v);
   }

   /**
    * v is an int, so this call resolves to the inherited DataOutput writeByte(int) and not to the
    * stream's writeByte(byte) overload. The same holds for writeShort and writeChar.
    */
   @Override
   public void writeByte(int v) throws IOException {

      d_stream.writeByte(v);
   }

   @Override
   public void writeShort(int v) throws IOException {

      d_stream.writeShort(v);
   }

   @Override
   public void writeChar(int v) throws IOException {

      d_stream.writeChar(v);
   }

   @Override
   public void writeInt(int v) throws IOException {

      d_stream.writeInt(v);
   }

   @Override
   public void writeLong(long v) throws IOException {

      d_stream.writeLong(v);
   }

   @Override
   public void writeFloat(float v) throws IOException {

      d_stream.writeFloat(v);
   }

   @Override
   public void writeDouble(double v) throws IOException {

      d_stream.writeDouble(v);
   }

   /**
    * Resolves to the DataOutput String form and not to the stream's writeBytes(byte...);
    * writeChars(String) below works the same way.
    */
   @Override
   public void writeBytes(String s) throws IOException {

      d_stream.writeBytes(s);
   }

   @Override
   public void writeChars(String s) throws IOException {

      d_stream.writeChars(s);
   }

   @Override
   public void writeUTF(String s) throws IOException {

      d_stream.writeUTF(s);
   }

   @Override
   public void flush() throws IOException {
   }

   /**
    * Close does nothing either, so GeomWriter output can be followed by more data on the same
    * stream.
    */
   @Override
   public void close() throws IOException {
   }
}
