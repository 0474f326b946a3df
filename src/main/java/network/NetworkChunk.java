package network;

import bluetooth.DataChunk;

/**
 * The bytes of one read from a network link.
 */
public class NetworkChunk extends DataChunk {

	public NetworkChunk(Object source, byte[] bytes) {
		super(source, bytes);
	}
}
