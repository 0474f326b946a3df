package rfid.core;

/**
 * The tag type.
 */
public final class TagType {

	/**
	 * The Constant TAG_TYPE_1.
	 */
	public static final TagType TAG_TYPE_1 = new TagType();

	/**
	 * The Constant TAG_TYPE_2.
	 */
	public static final TagType TAG_TYPE_2 = new TagType();
	/**
	 * The Constant TAG_TYPE_3.
	 */
	public static final TagType TAG_TYPE_3 = new TagType();

	/**
	 * The Constant TAG_TYPE_4.
	 **/
	public static final TagType TAG_TYPE_4 = new TagType();

	/**
	 * The Constant TAG_TYPE_5.
	 **/
	public static final TagType TAG_TYPE_5 = new TagType();

	/**
	 * The Constant TAG_TYPE_6.
	 **/
	public static final TagType TAG_TYPE_6 = new TagType();

	/**
	 * The Constant TAG_TYPE_7.
	 **/
	public static final TagType TAG_TYPE_7 = new TagType();

	/**
	 * The private constructor makes these seven constants the only instances. They carry no value
	 * and differ only by identity.
	 */
	private TagType() {
	}
}
