package melvotra.gui;

/** Holds the listeners taken off a component; {@link #restore()} puts them back. */
@FunctionalInterface
public interface IListenerStripper {

	public void restore();
}
