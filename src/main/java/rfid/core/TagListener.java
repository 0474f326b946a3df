/*
 * Listener interface whose single method receives a TagEvent holding tags.
 */
package rfid.core;

import java.util.EventListener;

public interface TagListener extends EventListener {
	void CAENRFIDTagNotify(TagEvent event);
}
