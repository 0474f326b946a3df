package serial;

import bluetooth.DataChunk;

/**
 * The bytes of one read from a serial link.
 */
public class SerialChunk extends DataChunk {

	public SerialChunk(Object source, byte[] bytes) {
		super(source, bytes);
	}
}
