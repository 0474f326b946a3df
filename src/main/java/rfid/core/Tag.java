/*
 * Holds one tag record: a private copy of the raw bytes plus id, protocol control and zone, with
 * optional memory bank, timestamp, antenna description, flags, user, TID and EPC data, or signal
 * strength. Each longer constructor calls a shorter one and then sets its extra field, so every
 * path ends in the four-argument base constructor. Getters hand back the stored values as they
 * are.
 */
package rfid.core;

import java.util.Date;

public class Tag {

	/**
	 * The memory bank
	 */
	private MemoryBank memoryBank;

	/**
	 * The timestamp
	 */
	private Date timestamp;

	/**
	 * The description
	 */
	private String description = "Not Available";

	/**
	 * The flags
	 */
	private short flags = 0;

	/**
	 * The user data
	 */
	private byte[] userData;

	/**
	 * The tid data
	 */
	private byte[] tidData;

	/**
	 * The epc data
	 */
	private byte[] epcData;

	/**
	 * The raw data
	 */
	private byte[] rawData;

	private String id;
	private short protocolControl;
	private Zone zone;
	/**
	 * Stays 0 unless the rssi constructor is used; the memory-bank chain never sets it.
	 */
	private int rssi;

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone) {
		this(rawData, id, protocolControl, zone);
		this.memoryBank = memBank;
	}

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone, Date dateTime) {
		this(rawData, id, protocolControl, memBank, zone);
		timestamp = dateTime;
	}

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone, Date dateTime, short flags,
			String antenna) {
		this(rawData, id, protocolControl, memBank, zone, dateTime);
		// The antenna argument replaces the "Not Available" default of description, even when it
		// is null.
		description = antenna;
		this.flags = flags;
	}

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone, Date dateTime, short flags,
			byte[] userData, String antenna) {
		this(rawData, id, protocolControl, memBank, zone, dateTime, flags,
				antenna);
		this.userData = userData;
	}

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone, Date dateTime, short flags,
			byte[] userData, byte[] tidData, String antenna) {
		this(rawData, id, protocolControl, memBank, zone, dateTime, flags,
				userData, antenna);
		this.tidData = tidData;
	}

	protected Tag(byte[] rawData, String id, short protocolControl,
			MemoryBank memBank, Zone zone, Date dateTime, short flags,
			byte[] userData, byte[] tidData, byte[] epcData, String antenna) {
		this(rawData, id, protocolControl, memBank, zone, dateTime, flags,
				userData, tidData, antenna);
		this.epcData = epcData;
	}

	/**
	 * Base of every constructor chain: rawData is copied, so later changes to the caller's array
	 * do not reach this tag; a null rawData throws NullPointerException here.
	 */
	protected Tag(byte[] rawData, String id, short protocolControl, Zone zone) {
		this.rawData = new byte[rawData.length];
		System.arraycopy(rawData, 0, this.rawData, 0, rawData.length);
		this.id = id;
		this.protocolControl = protocolControl;
		this.zone = zone;

	}

	protected Tag(byte[] rawData, String id, short protocolControl, Zone zone,
			int rssi) {
		this(rawData, id, protocolControl, zone);
		this.rssi = rssi;
	}

	/**
	 * Gets the flags.
	 * 
	 * @return the flags
	 */
	public short getFlags() {
		// 0 unless a constructor taking flags was used.
		return flags;
	}

	/**
	 * Gets the user data.
	 * 
	 * @return the user data
	 */
	public byte[] getUserData() {
		return userData;
	}

	/**
	 * Gets the raw data.
	 * 
	 * @return the raw data
	 */
	public byte[] getRawData() {
		// Returns the internal copy itself, so writes through it change this tag.
		return rawData;
	}

}
