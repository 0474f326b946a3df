package usb;

import bluetooth.DataChunk;

/**
 * The bytes of one read from a USB link.
 */
public class UsbChunk extends DataChunk {

	public UsbChunk(Object source, byte[] bytes) {
		super(source, bytes);
	}
}
