/*
 * Tests that one DecryptStreamSrc, given a single Cipher, can serve two open streams at once. 2000
 * bytes are encrypted with AES/CBC/PKCS5Padding, and each stream must yield all of them while the
 * other is only partly read.
 */
package melvotra.io.streamsrc;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class DecryptStreamSrcTest {

	/** Two streams open at once each read the whole plain data */
	@Test void streamsOpenTogether() throws Exception {
		byte[] plain = new byte[2000];
		// Each byte is its index modulo 256, so misplaced or repeated blocks change the result.
		for (int i = 0; i < plain.length; i++) plain[i] = (byte) i;
		SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
		IvParameterSpec iv = new IvParameterSpec(new byte[16]);
		Cipher enc = Cipher.getInstance("AES/CBC/PKCS5Padding");
		enc.init(Cipher.ENCRYPT_MODE, key, iv);
		byte[] data = enc.doFinal(plain);
		Cipher dec = Cipher.getInstance("AES/CBC/PKCS5Padding");
		dec.init(Cipher.DECRYPT_MODE, key, iv);
		DecryptStreamSrc src = new DecryptStreamSrc(() -> new ByteArrayInputStream(data), dec);

		try (InputStream a = src.openStream(); InputStream b = src.openStream()) {
			// a reads 100 bytes, b reads to the end, then a finishes; interleaving the reads
			// checks that the streams decrypt independently.
			byte[] head = a.readNBytes(100);
			assertArrayEquals(plain, b.readAllBytes());
			byte[] all = new byte[plain.length];
			System.arraycopy(head, 0, all, 0, 100);
			a.readNBytes(all, 100, plain.length - 100);
			assertArrayEquals(plain, all);
		}
	}
}
