package bluetooth;

import java.util.EventObject;

/**
 * The bytes of one read from a link, with the object that read them.
 */
public class DataChunk extends EventObject {

	private final byte[] bytes;

	public DataChunk(Object source, byte[] bytes) {
		super(source);
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}
}
