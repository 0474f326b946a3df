package rfid.core;

import java.util.Date;

/**
 * A single tag read. It holds its own copy of the first size bytes of the buffer, plus the channel
 * passed in.
 */
public class TagReading {

	private short length;
	private byte[] data;

	/**
	 * The read point
	 */
	private String readPoint = "Not Available";

	/**
	 * The read date
	 */
	private Date readDate = null;

	/**
	 * The sequence
	 */
	private short sequence = 0;

	/**
	 * The session
	 */
	private ReaderChannel session;

	/**
	 * The extra data
	 */
	private byte[] extraData;

	/**
	 * The memory bank
	 */
	private MemoryBank bank;

	/**
	 * The tid data
	 */
	private byte[] tidData;

	/**
	 * The user data
	 */
	private byte[] userData;

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param extradata
	 *            the extra data
	 * @param sequence
	 *            the sequence
	 * @param readPoint
	 *            the read point
	 * @param date
	 *            the date
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint, short sequence,
			byte[] extradata, byte[] tidData, byte[] userData, Date date)
			throws RfidException {
		// Rejects buffers over 2048 bytes. The check is on the array length, not on size.
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		// length records size as given, so getLength equals data.length.
		this.length = size;
		this.readPoint = readPoint;
		// size must lie between 0 and readings.length. With 12 and a 100-byte buffer, bytes 0 to
		// 11 are kept; a size above the buffer length makes arraycopy throw.
		data = new byte[size];
		// extradata is copied, so later changes to the caller's array do not show here; null stays
		// null.
		if (extradata != null) {
			extraData = new byte[extradata.length];
			System.arraycopy(extradata, 0, extraData, 0, extradata.length);
		} else {
			extraData = null;
		}
		System.arraycopy(readings, 0, data, 0, size);
		this.bank = bank;
		this.sequence = sequence;
		readDate = date;

		// tidData and userData keep the given references and are not copied.
		this.tidData = tidData;
		this.userData = userData;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param extradata
	 *            the extra data
	 * @param sequence
	 *            the sequence
	 * @param readPoint
	 *            the read point
	 * @param date
	 *            the date
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint, short sequence,
			byte[] extradata, byte[] tidData, Date date) throws RfidException {
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		this.length = size;
		this.readPoint = readPoint;
		data = new byte[size];
		if (extradata != null) {
			extraData = new byte[extradata.length];
			System.arraycopy(extradata, 0, extraData, 0, extradata.length);
		} else {
			extraData = null;
		}
		System.arraycopy(readings, 0, data, 0, size);
		this.bank = bank;
		this.sequence = sequence;
		readDate = date;
		this.tidData = tidData;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param extradata
	 *            the extra data
	 * @param sequence
	 *            the sequence
	 * @param readPoint
	 *            the read point
	 * @param date
	 *            the date
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint, short sequence,
			byte[] extradata, Date date) throws RfidException {
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		this.length = size;
		this.readPoint = readPoint;
		data = new byte[size];
		if (extradata != null) {
			extraData = new byte[extradata.length];
			System.arraycopy(extradata, 0, extraData, 0, extradata.length);
		} else {
			extraData = null;
		}
		System.arraycopy(readings, 0, data, 0, size);
		this.bank = bank;
		this.sequence = sequence;
		readDate = date;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param sequence
	 *            the sequence
	 * @param readPoint
	 *            the read point
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint, short sequence)
			throws RfidException {
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		this.length = size;
		this.readPoint = readPoint;
		data = new byte[size];
		// Constructors without extradata, tidData or userData leave those fields null. sequence
		// stays 0 and readDate null unless they are passed.
		extraData = null;
		System.arraycopy(readings, 0, data, 0, size);
		this.bank = bank;
		this.sequence = sequence;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param date
	 *            the date
	 * @param readPoint
	 *            the read point
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint, Date date)
			throws RfidException {
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		this.length = size;
		this.readPoint = readPoint;
		data = new byte[size];
		System.arraycopy(readings, 0, data, 0, size);
		extraData = null;
		this.bank = bank;
		readDate = date;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param readings
	 *            the readings
	 * @param session
	 *            the session
	 * @param bank
	 *            the bank
	 * @param readPoint
	 *            the read point
	 */
	protected TagReading(byte[] readings, MemoryBank bank, short size,
			ReaderChannel session, String readPoint) throws RfidException {
		if (readings.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		this.length = size;
		this.readPoint = readPoint;
		data = new byte[size];
		extraData = null;
		System.arraycopy(readings, 0, data, 0, size);
		this.bank = bank;
	}

	/**
	 * Instantiates a new tag reading.
	 * 
	 * @param buffer
	 *            the buffer
	 * @param session
	 *            the session
	 */
	public TagReading(byte[] buffer, short size, ReaderChannel session)
			throws RfidException {
		if (buffer.length > 2048) {
			throw new RfidException("@ Invalid Tag");
		}
		this.session = session;
		length = size;
		data = new byte[size];
		extraData = null;
		System.arraycopy(buffer, 0, data, 0, size);
		// The public constructor always uses BANK_6 and leaves readPoint as "Not Available",
		// sequence 0 and readDate null.
		bank = MemoryBank.BANK_6;
	}

	/**
	 * Gets the data.
	 * 
	 * @return the data
	 */
	public byte[] getData() {
		// Returns the internal array itself, so changes by the caller alter this reading.
		return data;
	}

	/**
	 * Gets the length.
	 * 
	 * @return the length
	 */
	public short getLength() {
		return length;
	}

	public byte[] getUserData() {
		return userData;
	}

	public short getSequence() {
		return sequence;
	}

	/**
	 * Gets the read point.
	 * 
	 * @return the read point
	 * @throws RfidException
	 */
	public String getReadPoint() throws RfidException {
		// Only an empty readPoint throws, and the default "Not Available" is returned. A null
		// readPoint passed to a constructor makes equals throw NullPointerException.
		if (readPoint.equals("")) {
			throw new RfidException("@ ReadPoint not available");
		}
		return readPoint;
	}

	/**
	 * Gets the session.
	 * 
	 * @return the session
	 */
	public ReaderChannel getSession() {
		return session;

	}

	/**
	 * Gets the extra data.
	 * 
	 * @return the extra data
	 */
	public byte[] getExtraData() {
		return extraData;
	}

	/**
	 * Gets the date.
	 * 
	 * @return the date
	 */
	public Date getDate() {
		return readDate;
	}

	/**
	 * Gets the tid data.
	 * 
	 * @return the tid data
	 */
	public byte[] getTidData() {
		return tidData;
	}

}
