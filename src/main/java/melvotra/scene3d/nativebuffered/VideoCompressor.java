/*
 * Java side of a native video compressor. Property get, set and getDefault send propID.key as an
 * Integer. DATARATE and QUALITY are special-cased between a UnitDouble and a raw int or double,
 * and other properties are read using propID.type. The dialog methods first find a Win32 window
 * handle for an AWT component and skip the native call when none is found.
 */
package melvotra.scene3d.nativebuffered;

import java.awt.Component;
import java.util.function.Function;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import melvotra.io.nativexfer.ABufferedNativeStream;
import melvotra.io.nativexfer.ANativeObject;
import melvotra.io.nativexfer.InvokeNatively;
import melvotra.io.nativexfer.Native;
import melvotra.io.nativexfer.NativeManager;
import melvotra.units.UnitDouble;
import melvotra.util.RProp;
import melvotra.util.RWProp;
import melvotra.util.Win32Native;
import melvotra.video.IVideoCompressor;

public class VideoCompressor extends ANativeObject implements IVideoCompressor {

	/**
	 * Bits per second, the unit the native side uses for data rate.
	 */
	private static final Unit DATARATE_UNIT = SI.BIT.divide(SI.SECOND);
	/**
	 * Dimensionless unit for quality.
	 */
	private static final Unit QUALITY_UNIT = Unit.ONE;

	private static enum Methods {
		get, set, isSupported, getDefault, hasPropsDlg,           showPropsDlg, hasAboutDlg,           showAboutDlg
	}
	
	protected VideoCompressor(InvokeNatively nat) {
		super(nat);
	}

	@Override
	public Class resolveNativeClass() {
		return VideoCompressor.class;
	}

	private <T> T exec(Methods method, Function<NativeManager,T> reader, Object ... args)
	{
		return Native.manager.exec(VideoCompressor.class,this, method, reader, args);
	}
	private void exec(Methods method, Object ... args)
	{
		Native.manager.execMethod(VideoCompressor.class,this, method, args);
	}
	@Override
	public boolean hasPropsDlg(Component comp)
	{
		long hWnd = Win32Native.findHwnd(comp);
		// A handle of 0 means no window was found, so false is returned without calling the native
		// side.
		if (hWnd == 0)return false;
		return exec(Methods.hasPropsDlg, ABufferedNativeStream::readBoolean, hWnd);
	}
	@Override
	public void showPropsDlg(Component comp)
	{
		long hWnd = Win32Native.findHwnd(comp);
		if (hWnd == 0)return;
		exec(Methods.showPropsDlg, hWnd);
	}
	@Override
	public boolean hasAboutDlg(Component comp)
	{
		long hWnd = Win32Native.findHwnd(comp);
		if (hWnd == 0)return false;
		return exec(Methods.hasAboutDlg, ABufferedNativeStream::readBoolean, hWnd);
	}
	@Override
	public void showAboutDlg(Component comp)
	{
		long hWnd = Win32Native.findHwnd(comp);
		if (hWnd == 0)return;
		exec(Methods.showAboutDlg, hWnd);
	}
	@Override
	public <T> T get(RProp<T> propID) {
		// Identity check against the shared DATARATE constant. The native int is wrapped in bit/s,
		// so 800000 comes back as 800000 bit/s.
		if (propID == DATARATE)
		{
			Integer i=exec(Methods.get, ABufferedNativeStream::readInt, (Integer)propID.key);
			return (T) new UnitDouble(i, DATARATE_UNIT);
		}
		else
		if (propID == QUALITY)
		{
			Double d=exec(Methods.get, ABufferedNativeStream::readDouble, (Integer)propID.key);
			return (T) new UnitDouble(d, QUALITY_UNIT);
		}
		// Any other property is decoded by the manager's reader for propID.type.
		return exec(Methods.get, nm->nm.read(propID.type), (Integer)propID.key);
	}

	@Override
	public <T> void set(RWProp<T> propID, T value) {

		Object a = value;

		if (propID == DATARATE)
		{
			// value must be a UnitDouble. It is converted to bit/s and truncated, so 1234.9
			// becomes 1234, and anything above the int range clamps to Integer.MAX_VALUE.
			a = (int)((UnitDouble)value).get(DATARATE_UNIT);
		}
		else
		if (propID == QUALITY)
		{
			a = ((UnitDouble)value).get(QUALITY_UNIT);
		}
		// The key goes first, then the converted or unchanged value.
		exec(Methods.set, (Integer)propID.key, a);
	}
	@Override
	public <T> T getDefault(RWProp<T> propID) {
		if (propID == DATARATE)
		{
			Integer i=exec(Methods.getDefault, ABufferedNativeStream::readInt, (Integer)propID.key);
			return (T) new UnitDouble(i, DATARATE_UNIT);
		}
		else
		if (propID == QUALITY)
		{
			Double d=exec(Methods.getDefault, ABufferedNativeStream::readDouble, (Integer)propID.key);
			return (T) new UnitDouble(d, QUALITY_UNIT);
		}
		// Decoded the same way as get.
		return exec(Methods.getDefault, nm->nm.read(propID.type), (Integer)propID.key);
	}

	@Override
	public <T> boolean isSupported(RWProp<T> propID) {
		// No special case applies here; only the key is sent.
		return exec(Methods.isSupported, ABufferedNativeStream::readBoolean, (Integer)propID.key);
	}

}
