package melvotra.scene3d.nativebuffered;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.util.Keyable;

/** Test access to the bytes the Java side writes to Native.manager, and to its replies. */
final class Wire {

   static final NativeManager M = Native.manager;

   /**
    * Reads a private buffer of Native.manager. duplicate() gives an independent position and limit
    * but big-endian order, so native order is set again.
    */
   private static ByteBuffer buffer(String name) {
      try {
         Field f = ABufferedNativeStream.class.getDeclaredField(name);
         f.setAccessible(true);
         return ((ByteBuffer) f.get(M)).duplicate().order(ByteOrder.nativeOrder());
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   /** Runs r holding the write lock; returns a copy of the bytes written after its last flush */
   static ByteBuffer sent(Runnable r) {
      M.lockWriteBuffer();
      try {
         // Flushing first leaves only r's bytes in the buffer. The held lock keeps the flush timer
         // from dispatching them before the copy.
         M.flush();
         r.run();
         return copy(M.getWritePosition());
      } finally {
         M.unlockWriteBuffer();
      }
   }

   /** The first n bytes of the write buffer (after a flush: of the last batch dispatched) */
   static ByteBuffer copy(int n) {
      ByteBuffer b = buffer("d_writeBuffer");
      // The copy always starts at 0, wherever the shared buffer's position was left; the heap copy
      // does not change with later writes.
      b.limit(n).position(0);
      return ByteBuffer.allocate(n).order(ByteOrder.nativeOrder()).put(b).flip();
   }

   /** The reply buffer, zeroed: what is put here is what the next native replies read */
   static ByteBuffer reply() {
      ByteBuffer b = buffer("d_readBuffer");
      // Only the first 256 bytes are cleared, so a longer reply would read stale bytes past that.
      for (int i = 0; i < 256; i++) b.put(i, (byte) 0);
      // Absolute puts leave position alone; resetting it makes the caller's relative puts start at
      // 0.
      return b.position(0);
   }

   static void reply(double... v) {
      ByteBuffer b = reply();
      for (double d : v) b.putDouble(d);
   }

   /** Reads an exec-method command header for obj and method id */
   static ByteBuffer cmd(ByteBuffer b, Keyable obj, int method) {
      // Header: opcode 3, an int not checked here, the object key and the method id, 13 bytes in
      // all.
      assertEquals(3, b.get(), "exec command");
      b.getInt();
      assertEquals(obj.getKey().intValue(), b.getInt(), "object key");
      assertEquals(method, b.getInt(), "method id");
      return b;
   }

   static double[] doubles(ByteBuffer b, int n) {
      double[] d = new double[n];
      for (int i = 0; i < n; i++) d[i] = b.getDouble();
      return d;
   }

   static String string(ByteBuffer b) {
      // An int length in chars, then two bytes per char.
      char[] c = new char[b.getInt()];
      for (int i = 0; i < c.length; i++) c[i] = b.getChar();
      return new String(c);
   }
}
