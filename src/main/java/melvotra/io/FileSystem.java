package melvotra.io;

/**
 * The local disk as a file system: file names are plain paths that the native
 * side can open itself.
 */
public class FileSystem {
}
