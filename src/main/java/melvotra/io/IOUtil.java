package melvotra.io;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import melvotra.io.streamsrc.IStreamSrc;
import melvotra.util.Pair;

/** Stream helpers. */
public class IOUtil {

   private IOUtil() {
   }

   /**
    * Reads all the data of a source into a buffer.
    * @param src The source to read
    * @param padding Number of zero bytes appended after the data
    * @param direct Whether to allocate a direct buffer
    * @param order Byte order of the buffer
    * @return The buffer (position 0, limit at the end of data and padding),
    *         and whether it is direct
    */
   public static Pair<ByteBuffer, Boolean> loadData(IStreamSrc src, int padding,
      boolean direct, ByteOrder order) throws IOException {

      byte[] data;
      try (InputStream in = src.openStream()) {
         // The whole source is read into memory first, because the buffer size must be known
         // before it is allocated.
         data = in.readAllBytes();
      }
      // Example: 100 bytes of data and padding 4 give a 104-byte buffer whose last 4 bytes are
      // zero, as new buffers start zeroed.
      int size = data.length + padding;
      ByteBuffer buf = direct ? ByteBuffer.allocateDirect(size) : ByteBuffer.allocate(size);
      buf.order(order);
      buf.put(data);
      // Rewinds for reading. The limit stays at the capacity, so the padding is included.
      buf.position(0);
      // Reports what the buffer actually is, not the flag that was requested.
      return new Pair<>(buf, buf.isDirect());
   }
}
