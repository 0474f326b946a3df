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
	private ListenerRegistry buffer = new ListenerRegistry();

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
	public TagReading[] listTags(byte[] maski, short minlen, short maxlen)
			throws RfidException {
		// The last argument is always 0; minlen and maxlen are passed on unchanged.
		try {
			// Delegates to the reader for this session
			return reader.readTags(sessionId, maski, minlen, maxlen,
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
	public CommandResult runCommand(TagReading tag, boolean autoStop,
			boolean cont) throws RfidException {
		try {
			// autoStop and cont are passed on unchanged, and the reader's result is returned as
			// is.
			return reader.readTagInfo(sessionId, tag, autoStop, cont);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "writeBlock" writes the given data through the reader.
	 * 
	 * @param toWrite
	 *            data to write
	 * @return the reader's result
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public boolean writeBlock(byte[] toWrite, short bank, short address,
			short block) throws RfidException {
		try {
			// Returns the result of the reader's startInventory; data, bank, address and block
			// keep this method's order.
			return reader.startInventory(sessionId, toWrite, bank, address,
					block);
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
	 * @param tagData
	 *            the tag data
	 * @return the data read
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public byte[] readData(TagReading tagData, short address, short bank,
			short accessPwd) throws RfidException {
		try {
			// address goes before bank, matching this method's own parameter order.
			return reader.readBlock(sessionId, tagData, address, bank,
					accessPwd);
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
	public byte[] readBlock(TagReading tag, short blockSize, short offset,
			short block, int address) throws RfidException {
		try {
			return reader.readBlockAt(sessionId, tag, blockSize, offset,
					block, address);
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
	 * @param tasg
	 *            the tag
	 * @param toWrite
	 *            the data to write
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public void writeData(TagReading tasg, short bank, short block,
			short getAccessPassword, byte[] toWrite) throws RfidException {
		try {
			reader.writeBlock(sessionId, tasg, bank, block, getAccessPassword,
					toWrite);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

	/**
	 * The method "writeDataAt" writes data to the specified tag.
	 * 
	 * @param tag
	 *            The tag on which to perform the write
	 * @param toWrite
	 *            the data to write
	 * 
	 * @throws RfidException
	 *             thrown when the reader fails
	 */
	public void writeDataAt(TagReading tag, short bank, short address,
			short offset, byte[] toWrite, int blockSize) throws RfidException {
		try {
			reader.writeBlockAt(sessionId, tag, bank, address, offset, toWrite,
					blockSize);
		} catch (RfidException e) {
			throw new RfidException(e.toString());
		}
	}

}
