package rfid.core;

import java.util.ArrayList;
import java.util.EventObject;

import driver.event.ReaderEvent;

public class TagEvent extends EventObject {

	private final ReaderEvent parent = null;

	private final ArrayList<Tag> tags;

	public TagEvent(ArrayList<Tag> obj) {
		// The event source is the caller's list itself, which the loop below leaves empty.
		super(obj);
		int size = obj.size();
		tags = new ArrayList<Tag>();
		// Moves every tag out of the source list into this event
		for (int i = 0; i < size; i++) {
			// Taking index 0 each time keeps the original tag order.
			Tag tag = obj.remove(0);
			tags.add(tag);
		}
	}

	public ArrayList<Tag> getTags() {
		return (ArrayList<Tag>) tags.clone();
	}

}
