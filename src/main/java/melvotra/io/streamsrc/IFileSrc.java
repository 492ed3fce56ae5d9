package melvotra.io.streamsrc;

/** A stream source that is a named file within some file system. */
public interface IFileSrc extends IStreamSrc {

   /** @return The name of the file within its file system */
   public String getFilename();

   /**
    * @return The file system holding the file; a {@link melvotra.io.FileSystem}
    *         when it is a plain file on the local disk
    */
   public Object getFileSystem();
}
