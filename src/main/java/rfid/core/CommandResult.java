package rfid.core;

class CommandResult {
	private byte[] data;
	/**
	 * buffer and extra have setters only; getData is the one value read back.
	 */
	@SuppressWarnings("unused")
	private byte[] buffer;
	
	/**
	 * @return the data
	 */
	public byte[] getData() {
		return data;
	}

	/**
	 * @param data the data to set
	 */
	public void setData(byte[] data) {
		this.data = data;
	}

	/**
	 * @param buffer the buffer to set
	 */
	public void setBuffer(byte[] buffer) {
		this.buffer = buffer;
	}

	/**
	 * @param extra the extra to set
	 */
	public void setExtra(byte[] extra) {
		this.extra = extra;
	}
	
	private byte[] extra;
}
