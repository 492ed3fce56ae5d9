package melvotra.io;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The local disk as a file system: file names are plain paths that the native
 * side can open itself.
 */
public class FileSystem {

   /** The one local file system */
   public static final FileSystem local = new FileSystem();

   /** @return A stream over the named local file */
   public InputStream open(String filename) throws IOException {

      return new FileInputStream(filename);
   }
}
