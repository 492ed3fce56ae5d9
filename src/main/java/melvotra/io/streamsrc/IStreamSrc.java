package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

/** A source of data that can be opened as a stream (file, resource, memory). */
public interface IStreamSrc {

   /** @return A new stream over the data, positioned at its start */
   public InputStream openStream() throws IOException;
}
