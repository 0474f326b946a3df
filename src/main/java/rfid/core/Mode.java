/*
 * Fixed set of eleven working modes, each wrapping an integer from 0 to 3 that
 * ReaderChannel.setMode sends to the reader.
 */
package rfid.core;

/**
 * The device working mode.
 */
public final class Mode {

	public static final Mode MODE_1 = new Mode(0);

	public static final Mode MODE_2 = new Mode(1);

	public static final Mode MODE_3 = new Mode(2);

	public static final Mode MODE_4 = new Mode(3);

	/**
	 * Values repeat from here on, so two distinct constants can carry the same number; compare
	 * getValue results, not references.
	 */
	public static final Mode MODE_5 = new Mode(0);

	public static final Mode MODE_6 = new Mode(1);

	public static final Mode MODE_7 = new Mode(3);

	public static final Mode MODE_8 = new Mode(2);

	public static final Mode MODE_9 = new Mode(0);

	public static final Mode MODE_10 = new Mode(1);

	public static final Mode MODE_11 = new Mode(0);

	private int value;

	private Mode(int value) {
		this.value = value;
	}

	public int getValue() {
		return value;
	}
}
