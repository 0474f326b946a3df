package bluetooth;

import java.util.EventListener;

public interface DataListener extends EventListener {
	/**
	 * Receives each chunk read from the link, on the link's reading thread.
	 */
	void onBluetoothData(DataChunk chunk);
}
