package listeners;

import java.util.EventListener;

/**
 * Keeps listeners with their class. getListeners returns a copy laid out as class and listener
 * pairs: index 2i holds the class and 2i + 1 the listener.
 */
public class ListenerRegistry {

	private Object[] pairs = new Object[0];

	public synchronized <T extends EventListener> void add(Class<T> type, T l) {
		Object[] grown = new Object[pairs.length + 2];
		System.arraycopy(pairs, 0, grown, 0, pairs.length);
		grown[pairs.length] = type;
		grown[pairs.length + 1] = l;
		pairs = grown;
	}

	/**
	 * Removes the last pair of this class and listener, if there is one.
	 */
	public synchronized <T extends EventListener> void remove(Class<T> type, T l) {
		for (int i = pairs.length - 2; i >= 0; i -= 2) {
			if (pairs[i] == type && pairs[i + 1] == l) {
				Object[] shrunk = new Object[pairs.length - 2];
				System.arraycopy(pairs, 0, shrunk, 0, i);
				System.arraycopy(pairs, i + 2, shrunk, i, pairs.length - i - 2);
				pairs = shrunk;
				return;
			}
		}
	}

	public synchronized Object[] getListeners() {
		return pairs.clone();
	}
}
