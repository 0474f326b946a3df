package rfid.core;

/**
 * Holds the persistence mode and checks flags against it.
 *
 */
class PersistenceFlags {

	private static PersistenceFlags instance = null;

	/**
	 * persistMode is only assigned here, so checks always use code 0x0002.
	 */
	private PersistMode persistMode = PersistMode.WP_1170X05;

	private PersistenceFlags() {
		// getInstance() should be used
	}

	/**
	 * Gets the single instance of PersistenceFlags.
	 *
	 * @return single instance of PersistenceFlags
	 */
	public static PersistenceFlags getInstance() {
		if (instance == null)
			instance = new PersistenceFlags();
		return instance;
	}

	/**
	 * Checks if is persist flag.
	 *
	 * @param flag the flag
	 * @return true, if is persist flag
	 */
	public boolean hasPersistFlag(int flag) {
		// True when flag shares any bit with the code. With 0x0002, flag 3 gives true and flag 1
		// gives false.
		return (flag & persistMode.getCode()) > 0;
	}
}
