package rfid.core;

/**
 * The reader's model and serial number, as getReaderVersion reads them.
 */
public class VersionInfo {

	private final String model;
	private final String serial;

	public VersionInfo(String model, String serial) {
		this.model = model;
		this.serial = serial;
	}

	public String getModel() {
		return model;
	}

	public String getSerial() {
		return serial;
	}
}
