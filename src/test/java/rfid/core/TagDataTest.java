/*
 * Checks the tag data types without a reader: a TagReading over a 2048-byte buffer keeps two bytes
 * when given 2, while a 2049-byte buffer is refused. A TagEvent moves the tags out of the list it
 * is given and keeps their order.
 */
package rfid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TagDataTest {
  @Test
  public void tagReadingRefusesBuffersOver2048Bytes() throws Exception {
    assertEquals(2, new TagReading(new byte[2048], (short) 2, null).getData().length);
    RfidException e = assertThrows(RfidException.class, () -> new TagReading(new byte[2049], (short) 2, null));
    assertEquals("@ Invalid Tag", e.getMessage());
  }

  @Test
  public void tagEventMovesTheTagsOutOfTheGivenListInOrder() {
    Tag first = new Tag(new byte[] {1}, "Source_0", (short) 1, Zone.ZONE_1);
    Tag second = new Tag(new byte[] {2}, "Source_0", (short) 1, Zone.ZONE_1);
    ArrayList<Tag> tags = new ArrayList<>(List.of(first, second));

    TagEvent event = new TagEvent(tags);

    assertTrue(tags.isEmpty());
    assertSame(first, event.getTags().get(0));
    assertSame(second, event.getTags().get(1));
  }
}
