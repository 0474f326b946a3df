package driver.event;

/**
 * An event from the reader driver; TagEvent keeps a reference to its parent event.
 */
public class ReaderEvent {
}
