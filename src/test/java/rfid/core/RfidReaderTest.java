/*
 * Exercises RfidReader and its Source_0 ReaderChannel over an RFCOMM socket to the simulated
 * qIDmini that DartSide.pair bonds with two tags. Each test starts connected with a listener that
 * collects TagEvents, and disconnects afterwards. An inventory is started through writeBlock, with
 * flags as its last argument, and stopped with stopInventory; listTags, readData, readBlock,
 * writeData and runCommand address single tags. Failures, the reader's own status among them,
 * arrive as RfidException carrying a message.
 */
package rfid.core;

import static com.dramerex.MainActivityTest.EPC1;
import static com.dramerex.MainActivityTest.EPC2;
import static com.dramerex.MainActivityTest.TID1;
import static com.dramerex.MainActivityTest.TID2;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import dart.DartSide;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

import qid.QidReader;

@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
  /**
   * An empty mask matches every tag, as the count of 42 in the split-reply test shows.
   */
  static final byte[] NO_MASK = new byte[0];

  private QidReader qid;
  private BluetoothSocket socket;
  private final RfidReader reader = new RfidReader();
  private ReaderChannel source;
  /**
   * Safe for concurrent use, since continuous inventory reports while the test thread polls the
   * list.
   */
  private final List<TagEvent> events = new CopyOnWriteArrayList<>();

  @Before
  public void connect() throws Exception {
    qid = DartSide.pair("qIDmini", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1, EPC2 + ":" + TID2);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    reader.connect(socket);
    source = reader.getSource("Source_0");
    reader.addTagListener(events::add);
  }

  private static Set<String> epcs(List<TagEvent> events) {
    Set<String> epcs = new HashSet<>();
    for (TagEvent event : events) {
      for (Tag tag : event.getTags()) {
        // Gathers the hex EPC of every tag in every event; repeats from later rounds collapse in
        // the set.
        epcs.add(DartSide.format(tag.getRawData()));
      }
    }
    return epcs;
  }

  private TagReading first() throws RfidException {
    // The first reading of an unmasked list; with two tags in the field, index 0 always exists.
    return source.listTags(NO_MASK, (short) 0, (short) 0)[0];
  }

  @After
  public void disconnect() {
    reader.disconnect();
  }

  @Test
  public void startInventoryRefusesFlagsThatNeedSessionS0AndASecondSearch() throws Exception {
    assertFalse(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x08)); // fast switch
    assertFalse(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x04)); // target B
    assertFalse(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x22)); // latch without B
    assertTrue(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02));
    assertFalse(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02)); // already running
    // Stops the search started by the accepted call, so disconnect in the @After method finds none
    // running.
    reader.stopInventory();
  }

  @Test
  public void aReplySplitAcrossChunksIsPutBackTogether() throws Exception {
    String[] tags = new String[40];
    for (int i = 0; i < tags.length; i++) {
      // Forty distinct EPCs counted up from 0x100, all with TID1.
      tags[i] = String.format("E280116060000205%08X:%s", 0x100 + i, TID1);
    }
    // 42 records of over 70 bytes each: the link reads at most 1024 bytes a chunk
    qid.field.addAll(new QidReader("", "", "", tags).field);

    // 2 tags already in the field plus 40 added gives 42 readings, so every record survived being
    // split across chunks.
    assertEquals(42, source.listTags(NO_MASK, (short) 0, (short) 0).length);
  }

  @Test
  public void connectTwiceFailsAndDisconnectClosesTheLink() throws Exception {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    RfidException twice = assertThrows(RfidException.class,
        () -> reader.connect(device.createRfcommSocketToServiceRecord(UUID.randomUUID())));
    // A second connect throws with this exact message; after disconnect, a fresh socket connects
    // and the version reads again.
    assertEquals("Already Connected", twice.getMessage());

    reader.disconnect();
    reader.connect(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    assertEquals("0042", reader.getReaderVersion().getSerial());
  }

  @Test
  public void disconnectClosesTheLinkEvenWhenTheAbortCannotBeSent() throws Exception {
    assertTrue(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02));
    // With the output closed, the abort for the running search can't be sent.
    socket.getOutputStream().close();

    // disconnect still throws, but the second call shows that the link counts as closed.
    RfidException e = assertThrows(RfidException.class, reader::disconnect);
    assertEquals("Cannot send abort!", e.getMessage());
    reader.disconnect(); // no longer connected: nothing to stop
  }

  @Test
  public void aSocketThatDoesNotConnectGivesReaderNotReady() throws Exception {
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
    // Closed before use, so connect can't open it.
    socket.close();

    RfidException e = assertThrows(RfidException.class, () -> new RfidReader().connect(socket));
    assertEquals("@ Reader Not Ready", e.getMessage());
  }

  @Test
  public void versionAndInfoComeFromTheReader() throws Exception {
    VersionInfo version = reader.getReaderVersion();
    assertEquals("qIDmini", version.getModel());
    assertEquals("0042", version.getSerial());
    assertEquals("qID-FW 1.4.2", reader.getReaderInfo());
  }

  @Test
  public void powerModeAndThresholdReachTheReader() throws Exception {
    reader.setPower(500);
    source.setPower(300);
    source.setMode(Mode.MODE_4);
    source.setThreshold(12);
    assertEquals(500, qid.power);
    assertEquals(Map.of("Source_0:0", 300, "Source_0:6", 3, "Source_0:13", 12), qid.parameters);
  }

  @Test
  public void aReaderThatDoesNotAnswerThePowerGivesACommunicationError() throws Exception {
    RfidReader silent = new RfidReader();
    // An address that pair did not bond, so nothing answers; connect still succeeds, and the fault
    // shows only when setPower waits for a reply.
    silent.connect(ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        .createRfcommSocketToServiceRecord(UUID.randomUUID()));

    RfidException e = assertThrows(RfidException.class, () -> silent.setPower(500));
    assertEquals("@ CommERR[89]", e.getMessage());
    silent.disconnect();
  }

  @Test
  public void continuousInventoryReportsTheFieldUntilStopped() throws Exception {
    assertTrue(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02));
    // Waits up to 3 s, 10 ms at a time, until both EPCs have been reported.
    for (long end = System.currentTimeMillis() + 3000; epcs(events).size() < 2 && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
    }
    reader.stopInventory();
    assertEquals(Set.of(EPC1, EPC2), epcs(events));

    // Stopped: a new search is accepted
    events.clear();
    // With these flags the search has finished by the time writeBlock returns, having posted
    // exactly one event.
    assertTrue(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0));
    assertEquals(1, events.size());
  }

  @Test
  public void aListenerThatFailsEndsTheSearchAndANewOneIsAccepted() throws Exception {
    // A reader of its own: without the search's end, nothing could stop it to disconnect
    RfidReader other = new RfidReader();
    other.connect(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()
        .createRfcommSocketToServiceRecord(UUID.randomUUID()));
    other.addTagListener(event -> {
      throw new IllegalStateException("listener failed");
    });
    ReaderChannel channel = other.getSource("Source_0");
    assertTrue(channel.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02));

    boolean accepted = false;
    // Retries every 10 ms for up to 3 s; a start is accepted only after the failing listener has
    // ended the first search.
    for (long end = System.currentTimeMillis() + 3000; !accepted && System.currentTimeMillis() < end; ) {
      Thread.sleep(10);
      accepted = channel.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x02);
    }
    assertTrue(accepted);
    other.disconnect();
  }

  @Test
  public void oneShotInventoryNotifiesOnceWithTheFieldsTheFlagsAskFor() throws Exception {
    // Returns after a single event with both tags; with these flags, a tag's flags carry its rssi
    // and its user data carries its TID.
    assertTrue(source.writeBlock(NO_MASK, (short) 0, (short) 0, (short) 0x151));

    assertEquals(1, events.size());
    List<Tag> tags = events.get(0).getTags();
    assertEquals(Set.of(EPC1, EPC2), epcs(events));
    assertEquals(qid.field.get(0).rssi, tags.get(0).getFlags());
    assertArrayEquals(QidReader.hex(TID1), tags.get(0).getUserData());
  }

  @Test
  public void listTagsReturnsTheReadingsThatMatchTheMaskOrNull() throws Exception {
    // Only EPC2 matches this mask; the one-byte mask below matches no tag, and listTags then gives
    // null rather than an empty array.
    TagReading[] readings = source.listTags(QidReader.hex("E28011606000020500000002"), (short) 96, (short) 0);
    assertEquals(1, readings.length);
    assertEquals(EPC2, DartSide.format(readings[0].getData()));

    assertNull(source.listTags(new byte[] {0x30}, (short) 8, (short) 0));
  }

  @Test
  public void readDataAndReadBlockReadTheAddressedBank() throws Exception {
    TagReading tag = first();
    // readData: bank, then offset, then length
    assertArrayEquals(QidReader.hex(TID1), source.readData(tag, (short) 2, (short) 0, (short) 8));
    // readBlock: bank, offset, length, bytes available
    assertArrayEquals(QidReader.hex(EPC1), source.readBlock(tag, (short) 1, (short) 4, (short) 12, 12));
  }

  @Test
  public void writeDataAndWriteDataAtChangeTheBank() throws Exception {
    TagReading tag = first();
    source.writeData(tag, (short) 3, (short) 0, (short) 2, new byte[] {0x12, 0x34});
    // Reading back 12345678 shows that the second write lands right after the first in bank 3.
    source.writeDataAt(tag, (short) 3, (short) 2, (short) 2, new byte[] {0x56, 0x78}, 2);

    assertArrayEquals(QidReader.hex("12345678"), source.readData(tag, (short) 3, (short) 0, (short) 4));
  }

  @Test
  public void runCommandReturnsTheTagInfo() throws Exception {
    CommandResult info = source.runCommand(first(), true, false);
    assertArrayEquals(QidReader.hex("E2801100"), info.getData());
  }

  @Test
  public void aReaderStatusOtherThanOkArrivesAsAnException() throws Exception {
    // An EPC that is not in the field, so the read fails and the reader's status ends the message.
    TagReading absent = new TagReading(QidReader.hex("300833B2DDD9014000000000"), (short) 12, source);
    RfidException e = assertThrows(RfidException.class,
        () -> source.readData(absent, (short) 1, (short) 0, (short) 4));
    assertTrue(e.getMessage(), e.getMessage().endsWith("@ Tag not present"));

    // An unknown source name also fails, with the reader's message alone.
    RfidException name = assertThrows(RfidException.class, () -> reader.getSource("Source_9"));
    assertEquals("@ Invalid Source Name", name.getMessage());
  }
}
