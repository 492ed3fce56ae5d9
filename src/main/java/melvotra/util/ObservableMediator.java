package melvotra.util;

import java.util.Observable;

/** An Observable whose changed flag can be set by its owner. */
@SuppressWarnings("deprecation")
public class ObservableMediator extends Observable {
	@Override
	public synchronized void setChanged() {
		super.setChanged();
	}
}
