package melvotra.gui.tool;

import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/** Receives all key and mouse events of a target. */
public interface IDeviceListener extends KeyListener, MouseListener, MouseMotionListener, MouseWheelListener {
}
