package melvotra.io.streamsrc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/** A stream source whose data is the decryption of another source's data. */
public class DecryptStreamSrc implements IStreamSrc {

   private final IStreamSrc d_base;
   private final Cipher d_cipher;

   /**
    * @param base The source of the encrypted data
    * @param cipher Cipher initialised for decryption
    */
   public DecryptStreamSrc(IStreamSrc base, Cipher cipher) {

      d_base = base;
      d_cipher = cipher;
   }

   /** @return The source of the encrypted data */
   public IStreamSrc getBaseSource() {

      return d_base;
   }

   /** Decrypts the whole data at once, as streams opened together share the one cipher */
   @Override
   public InputStream openStream() throws IOException {

      try (InputStream in = d_base.openStream()) {
         // The lock keeps doFinal calls on the shared cipher from interleaving. doFinal leaves the
         // cipher reset for the next stream.
         synchronized (d_cipher) {
            return new ByteArrayInputStream(d_cipher.doFinal(in.readAllBytes()));
         }
      } catch (GeneralSecurityException e) {
         // Decryption failures, such as bad padding, surface as IOException, the only checked
         // exception openStream declares.
         throw new IOException(e);
      }
   }
}
