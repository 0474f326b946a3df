package rfid.core;

import listeners.ListenerRegistry;

/**
 * The reader Channel
 */
public final class ReaderChannel {

	/**
	 * The String sessionId identifies the communication session
	 */
	private String sessionId;

	/**
	 * The current RFIDReader
	 */
	private RfidReader reader;

	/**
	 * The listener registry
	 */
	private ListenerRegistry listeners = new ListenerRegistry();

	/**
	 * Instantiates a new reader channel.
	 * 
	 * @param reader
	 *            the reader
	 * @param sessionId
	 *            the session id
	 */
	protected ReaderChannel(RfidReader reader, String sessionId) {
		// The reader and session are fixed here, and every method below passes this sessionId to
		// the reader.
		this.sessionId = sessionId;
		this.reader = reader;
	}

	/**
	 * The method "listTags" lists the tags read through this channel's
	 * session.
	 * 
	 * @return the tags read
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public TagReading[] listTags(byte[] mask, short maskBits, short zone)
			throws RfidException {
		// The flags are always 0; maskBits and zone are passed on unchanged.
		try {
			// Delegates to the reader for this session
			return reader.readTags(sessionId, mask, maskBits, zone,
					(short) 0);
		}

		catch (RfidException e) {
			// The new exception gets e.toString(), so its getMessage reads "<class name>: <old
			// message>", and e is not attached as the cause.
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "runCommand" runs a command on the specified tag.
	 * 
	 * @param tag
	 *            the tag
	 * @return the command result
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public CommandResult runCommand(TagReading tag, boolean readData,
			boolean readTagType) throws RfidException {
		try {
			// readData and readTagType are passed on unchanged, and the reader's result is
			// returned as is.
			return reader.readTagInfo(sessionId, tag, readData, readTagType);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "writeBlock" starts an inventory of the tags that match the mask, with the given
	 * flags.
	 * 
	 * @param tagMask
	 *            the mask
	 * @return the reader's result
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public boolean writeBlock(byte[] tagMask, short tagMaskBitLength, short readZone,
			short flags) throws RfidException {
		try {
			// Returns the result of the reader's startInventory, with the arguments in this
			// method's order.
			return reader.startInventory(sessionId, tagMask, tagMaskBitLength, readZone,
					flags);
		} catch (RfidException e) {
			throw new RfidException(e.toString());

		}
	}

	/**
	 * The method "getSessionId" gets the session id of this channel
	 * 
	 * @return Current session id
	 */
	public String getSessionId() {
		return sessionId;
	}

	/**
	 * Reads data from the specified tag.
	 * 
	 * @param tag
	 *            the tag
	 * @return the data read
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public byte[] readData(TagReading tag, short bank, short offset,
			short length) throws RfidException {
		try {
			return reader.readBlock(sessionId, tag, bank, offset,
					length);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * Reads a block from the specified tag.
	 * 
	 * @param tag
	 *            The tag to read from
	 * @return the data read
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public byte[] readBlock(TagReading tag, short bank, short offset,
			short length, int bytesAvailable) throws RfidException {
		try {
			return reader.readBlockAt(sessionId, tag, bank, offset,
					length, bytesAvailable);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * Sets the power.
	 * 
	 * @param intlevel
	 *            the new power
	 * @throws RfidException
	 */
	public void setPower(int intlevel) throws RfidException {
		try {
			// Power, mode and threshold all go through setSourceParameters and differ only by the
			// second argument (0, 6, 13).
			reader.setSourceParameters(sessionId, 0, intlevel);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * Sets the mode.
	 * 
	 * @param mode
	 *            the new mode
	 * @throws RfidException
	 */
	public void setMode(Mode mode) throws RfidException {
		try {
			// Only the mode's int value reaches the reader, so modes that share a value configure
			// the same setting.
			reader.setSourceParameters(sessionId, 6, mode.getValue());
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * Sets the threshold.
	 * 
	 * @param intlevel
	 *            the new threshold
	 * @throws RfidException
	 */
	public void setThreshold(int intlevel) throws RfidException {
		try {
			reader.setSourceParameters(sessionId, 13, intlevel);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "writeData" writes data to the specified tag.
	 * 
	 * @param tag
	 *            the tag
	 * @param data
	 *            the data to write
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public void writeData(TagReading tag, short bank, short offset,
			short length, byte[] data) throws RfidException {
		try {
			reader.writeBlock(sessionId, tag, bank, offset, length,
					data);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "writeDataAt" writes data to the specified tag.
	 * 
	 * @param tag
	 *            The tag on which to perform the write
	 * @param data
	 *            the data to write
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public void writeDataAt(TagReading tag, short bank, short offset,
			short length, byte[] data, int bytesAvailable) throws RfidException {
		try {
			reader.writeBlockAt(sessionId, tag, bank, offset, length, data,
					bytesAvailable);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

}
