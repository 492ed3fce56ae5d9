package melvotra.io.streamsrc;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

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

   @Override
   public InputStream openStream() throws IOException {

      return new CipherInputStream(d_base.openStream(), d_cipher);
   }
}
