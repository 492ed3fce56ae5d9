package melvotra.video;

import java.awt.Component;

import melvotra.units.UnitDouble;
import melvotra.util.RProp;
import melvotra.util.RWProp;

/** A video codec whose settings can be read, changed and edited in its own dialogs. */
public interface IVideoCompressor {

   /** Data rate (bits per second) */
   public static final RWProp<UnitDouble> DATARATE = new RWProp<>(0, UnitDouble.class);
   /** Quality (a plain number) */
   public static final RWProp<UnitDouble> QUALITY = new RWProp<>(1, UnitDouble.class);

   /** @return Whether the codec has a settings dialog (shown over the component's window) */
   public boolean hasPropsDlg(Component comp);

   public void showPropsDlg(Component comp);

   /** @return Whether the codec has an about dialog (shown over the component's window) */
   public boolean hasAboutDlg(Component comp);

   public void showAboutDlg(Component comp);

   /**
    * Reads current values; DATARATE and QUALITY use the integer keys 0 and 1, which must stay
    * distinct.
    */
   public <T> T get(RProp<T> prop);

   /**
    * Only RWProp keys reach set, so read-only properties cannot be written through it.
    */
   public <T> void set(RWProp<T> prop, T value);

   public <T> T getDefault(RWProp<T> prop);

   /**
    * Tells whether this codec handles prop at all.
    */
   public <T> boolean isSupported(RWProp<T> prop);
}
