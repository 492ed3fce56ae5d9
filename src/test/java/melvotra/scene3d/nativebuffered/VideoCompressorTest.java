/*
 * Checks that VideoCompressor converts settings between units on the native stream, and that its
 * dialog calls send nothing for a canvas outside any window.
 */
package melvotra.scene3d.nativebuffered;

import static melvotra.scene3d.nativebuffered.Wire.*;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Canvas;
import java.nio.ByteBuffer;

import org.jscience.physics.units.Unit;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import melvotra.units.UnitDouble;
import melvotra.video.IVideoCompressor;

class VideoCompressorTest {

   /** faked replies must not reach other tests, which read the stand-in's zeros */
   @AfterEach
   void clearReplies() { reply(); }

   static final Unit KBPS = new Unit(javax.measure.unit.SI.KILO(javax.measure.unit.SI.BIT)
      .divide(javax.measure.unit.SI.SECOND));

   @Test
   void settingsConvertUnits() {
      VideoCompressor vc = new VideoCompressor(null);
      // The property key goes first. 2.5 kbit/s then goes out as the int 2500, in bits per second,
      // while the dimensionless quality goes out as a double.
      ByteBuffer b = cmd(sent(() -> vc.set(IVideoCompressor.DATARATE, new UnitDouble(2.5, KBPS))), vc, 1);
      assertEquals(IVideoCompressor.DATARATE.key, b.getInt());
      assertEquals(2500, b.getInt()); // bits per second
      assertFalse(b.hasRemaining());
      b = cmd(sent(() -> vc.set(IVideoCompressor.QUALITY, new UnitDouble(0.75, Unit.ONE))), vc, 1);
      assertEquals(IVideoCompressor.QUALITY.key, b.getInt());
      assertEquals(0.75, b.getDouble());

      // A reply of 1500 bits per second reads back as 1.5 in kilobits. reply(0.8) primes the
      // default quality as one double.
      reply().putInt(1500);
      assertEquals(1.5, vc.get(IVideoCompressor.DATARATE).getValue(KBPS), 1e-12);
      reply(0.8);
      assertEquals(0.8, vc.getDefault(IVideoCompressor.QUALITY).getValueNoUnit());
   }

   @Test
   void dialogsNeedAWindowHandle() {
      VideoCompressor vc = new VideoCompressor(null);
      // The canvas is never added to a container, so both has-checks are false and the show calls
      // write no bytes.
      Canvas c = new Canvas();
      ByteBuffer b = sent(() -> {
         assertFalse(vc.hasPropsDlg(c));
         vc.showPropsDlg(c);
         assertFalse(vc.hasAboutDlg(c));
         vc.showAboutDlg(c);
      });
      assertEquals(0, b.limit());
   }
}
