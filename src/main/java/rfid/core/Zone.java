package rfid.core;

/**
 * Deprecated. The four constants hold no state and differ only by identity.
 */
@Deprecated
/**
 * The zone of the reader
 *
 */
public class Zone {

	/**
	 * The Constant ZONE_1.
	 */
	public static final Zone ZONE_1 = new Zone();

	/**
	 * The Constant ZONE_2.
	 */
	public static final Zone ZONE_2 = new Zone();

	/**
	 * The Constant ZONE_3.
	 */
	public static final Zone ZONE_3 = new Zone();

	/**
	 * The Constant ZONE_4.
	 */
	public static final Zone ZONE_4 = new Zone();

}
