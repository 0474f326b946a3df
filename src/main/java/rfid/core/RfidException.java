package rfid.core;

import java.util.ArrayList;

public final class RfidException extends Exception {

	/**
	 * The message to be set into the exception
	 */
	private String message;

	/**
	 * the read tags
	 */
	private ArrayList<TagReading> tags;

	/**
	 * Instantiates a new rfid exception.
	 * 
	 * @param obj
	 *            the exception message
	 */
	public RfidException(String obj) {
		super(obj);
		// Keeps the text after the first "@": "@ Invalid Tag" gives " Invalid Tag". Without "@",
		// indexOf returns -1, so the whole text is kept.
		message = obj.substring(obj.indexOf("@") + 1);
		tags = null;
	}

	/**
	 * Instantiates a new rfid exception.
	 */
	public RfidException() {
		super();
	}

}
