package rfid.core;

/**
 * The memory bank of a tag.
 */
public final class MemoryBank {

	/**
	 * The Constant BANK_1.
	 */
	public static final MemoryBank BANK_1 = new MemoryBank();

	/**
	 * The Constant BANK_2.
	 */
	public static final MemoryBank BANK_2 = new MemoryBank();

	/**
	 * The Constant BANK_3.
	 */
	public static final MemoryBank BANK_3 = new MemoryBank();

	/**
	 * The Constant BANK_4.
	 **/
	public static final MemoryBank BANK_4 = new MemoryBank();

	/**
	 * The Constant BANK_5.
	 **/
	public static final MemoryBank BANK_5 = new MemoryBank();

	/**
	 * The Constant BANK_6.
	 **/
	public static final MemoryBank BANK_6 = new MemoryBank();

	/**
	 * The six constants are the only instances and have no fields, so they differ only by
	 * identity.
	 */
	private MemoryBank() {
	}
}
