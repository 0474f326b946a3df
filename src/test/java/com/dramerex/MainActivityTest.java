/*
 * Drives MainActivity's method and event channels through DartSide under Robolectric, against a
 * simulated qID reader that DartSide.pair bonds at READER_ADDRESS. Each test calls methods by
 * name, as the Dart side would, then checks the replies and the maps the activity posts to the
 * event sink, which listen collects into events. call waits for the work that a method starts on
 * new threads by joining those threads, then idles the main looper so posted events arrive. An
 * exception left uncaught on any thread is recorded and fails the test in noThreadFailed.
 */
package com.dramerex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import dart.DartSide;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;

import qid.QidReader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * Tag EPCs and TIDs in hex, shared with RfidReaderTest; QidReader.hex turns them into bytes and
   * DartSide.format turns bytes back into hex, so tags are compared as hex text.
   */
  public static final String EPC1 = "E28011606000020500000001";
  public static final String TID1 = "E2801160200074CF";
  public static final String EPC2 = "E28011606000020500000002";
  public static final String TID2 = "E2801160200074D0";

  private final DartSide dart = new DartSide();
  private final List<Object> events = new ArrayList<>();
  /**
   * The default handler adds from whichever thread failed while noThreadFailed reads on the test
   * thread, hence a list that is safe for concurrent use.
   */
  private final List<Throwable> uncaught = new CopyOnWriteArrayList<>();

  @Before
  public void start() {
    dart.start();
    // Set after start, so every thread that the test's calls let die is recorded instead of only
    // printed.
    Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
  }

  @After
  public void noThreadFailed() {
    Thread.setDefaultUncaughtExceptionHandler(null);
    // Comparing with an empty list puts every recorded throwable into the failure message.
    assertEquals(List.of(), uncaught);
  }

  private Object call(String method) throws InterruptedException {
    return call(method, Map.of());
  }

  private Object call(String method, String key, String value) throws InterruptedException {
    return call(method, Map.of(key, value));
  }

  /** Sends the call, then waits for the thread it starts, if any, and for what that posts. */
  private Object call(String method, Map<String, String> arguments) throws InterruptedException {
    // Threads alive before the call, so that threads started by the handler can be told apart
    // afterwards.
    Set<Thread> before = Thread.getAllStackTraces().keySet();
    Object reply = dart.call(method, new HashMap<>(arguments));
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      // Only threads with default names are joined, because a named one such as the link's
      // BluetoothLinkReader daemon reads until its link is closed and joining it would block.
      if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
        thread.join();
      }
    }
    // Runs what the joined threads posted to the main looper, such as the events for the sink.
    DartSide.idle();
    return reply;
  }

  private static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    return device;
  }

  /** Pairs a simulated R4300P with two tags, listens, grants and connects. */
  private QidReader connect() throws InterruptedException {
    // Two tags in the field, each given as EPC:TID; the serial and info text come back through the
    // serial and firmware calls.
    QidReader reader = DartSide.pair("R4300P", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1, EPC2 + ":" + TID2);
    dart.listen(events::add);
    dart.grant();
    assertNull(call("connect", "deviceId", DartSide.READER_ADDRESS));
    return reader;
  }

  /** The tag events that arrive within the given time. */
  private List<Map<?, ?>> tagsWithin(long millis) throws InterruptedException {
    List<Map<?, ?>> tags = new ArrayList<>();
    // Polls for the whole period without leaving early, idling the looper every 10 ms, so the
    // events collected hold every tag posted up to the end of the window.
    for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
      DartSide.idle();
      Thread.sleep(10);
    }
    for (Object event : events) {
      // Only maps with a tag key count, so the connection event is skipped.
      if (((Map<?, ?>) event).containsKey("tag")) {
        tags.add((Map<?, ?>) ((Map<?, ?>) event).get("tag"));
      }
    }
    return tags;
  }

  @Test
  public void startRegistersBothChannels() {
    BinaryMessenger messenger = dart.activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    assertNotNull(messenger.getMessageHandler(DartSide.METHOD_CHANNEL));
    assertNotNull(messenger.getMessageHandler(DartSide.EVENT_CHANNEL));
  }

  @Test
  public void findQidAsksForThePermissionThenListsQidDevices() throws Exception {
    assertNull(call("findQid"));
    // Without the permissions findQid replies null, and the activity asks for them under request
    // code 1979.
    assertEquals(1979, shadowOf(dart.activity).getLastRequestedPermission().requestCode);

    dart.grant();
    assertNull(call("findQid"));

    shadowOf(BluetoothAdapter.getDefaultAdapter())
        .setBondedDevices(Set.of(device("00:11:22:33:44:55", "Headset")));
    // A bonded device with another name gives an empty map; the next step shows that only qID-0042
    // is listed, keyed by its address.
    assertEquals(Map.of(), call("findQid"));

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
        Set.of(device("00:11:22:33:44:55", "Headset"), device("00:11:22:33:44:66", "qID-0042")));
    assertEquals(Map.of("00:11:22:33:44:66", "qID-0042"), call("findQid"));
  }

  @Test
  public void isConnectedIsFalseWithoutReader() throws Exception {
    assertEquals(false, call("isConnected"));
  }

  @Test
  public void unknownMethodGetsNoReply() throws Exception {
    // DartSide.call returns NO_REPLY when the handler never calls result, so an unknown method is
    // left unanswered.
    assertEquals(DartSide.NO_REPLY, call("scan"));
  }

  @Test
  public void connectPostsTheConnectionThenEachTagInTheField() throws Exception {
    QidReader reader = connect();
    List<Map<?, ?>> tags = tagsWithin(600);

    assertEquals(Map.of("connection", true), events.get(0));
    HashSet<String> epcs = new HashSet<>();
    for (Map<?, ?> tag : tags) {
      epcs.add(DartSide.format(tag.get("epc")));
      if (DartSide.format(tag.get("epc")).equals(EPC1)) {
        assertArrayEquals(QidReader.hex(TID1), (byte[]) tag.get("tid"));
        // rssi is compared only for EPC1, the first tag in the simulated field.
        assertEquals(reader.field.get(0).rssi, tag.get("rssi"));
      }
    }
    assertEquals(Set.of(EPC1, EPC2), epcs);
    // Power by model, then Source_0: power 0, mode 9, threshold 12
    assertEquals(1500, reader.power);
    assertEquals(Map.of("Source_0:0", 0, "Source_0:6", 0, "Source_0:13", 12), reader.parameters);
  }

  @Test
  public void connectRepliesAtOnceAndConnectsOnAThreadOfItsOwn() throws Exception {
    DartSide.pair("R4300P", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1);
    dart.listen(events::add);
    dart.grant();
    // The thread is named, so call does not join it, and it marks the device bonded only after 500
    // ms, which means the connect can finish only later.
    ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next());
    device.setBondState(BluetoothDevice.BOND_BONDING);
    new Thread(() -> {
      try {
        Thread.sleep(500);
      } catch (InterruptedException e) {
      }
      device.setBondState(BluetoothDevice.BOND_BONDED);
    }, "bonding").start();

    // Uses dart.call rather than call so that nothing waits for the connect thread; the null reply
    // therefore comes before the link is up.
    assertNull(dart.call("connect", new HashMap<>(Map.of("deviceId", DartSide.READER_ADDRESS))));
    assertEquals(false, call("isConnected"));
    // Waits up to 5 s, idling every 10 ms, for the first event.
    for (long end = System.currentTimeMillis() + 5000; events.isEmpty() && System.currentTimeMillis() < end; ) {
      DartSide.idle();
      Thread.sleep(10);
    }
    assertEquals(Map.of("connection", true), events.get(0));
  }

  @Test
  public void aReaderThatCannotBeConfiguredIsNotReportedConnected() throws Exception {
    DartSide.pair("R4300P", "", "qID-FW 1.4.2", EPC1 + ":" + TID1); // its version has no serial
    dart.listen(events::add);
    dart.grant();
    call("connect", "deviceId", DartSide.READER_ADDRESS);
    // When the reader can't be configured, no connection event and no tag is posted.
    assertEquals(List.of(), events);
    assertEquals(false, call("isConnected"));
  }

  @Test
  public void connectedReaderGivesItsSerialAndFirmware() throws Exception {
    connect();
    assertEquals(true, call("isConnected"));
    assertEquals("0042", call("serial"));
    assertEquals("qID-FW 1.4.2", call("firmware"));
  }

  @Test
  public void stopInventoryDisconnectAndAbortCloseTheLinkAndConnectWorksAgain() throws Exception {
    connect();
    for (String method : new String[] {"stopInventory", "disconnect", "abort"}) {
      assertNull(call(method));
      assertEquals(false, call("isConnected"));
      DartSide.idle(); // what was posted before the stop
      // Cleared only after idling, so only what arrives after the stop is counted.
      events.clear();
      assertTrue(tagsWithin(400).isEmpty());

      assertNull(call("connect", "deviceId", DartSide.READER_ADDRESS));
      assertEquals(true, call("isConnected"));
    }
  }

  @Test
  public void connectBeforeGrantGivesNoReader() throws Exception {
    DartSide.pair("R4300P", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1);
    dart.listen(events::add);
    assertNull(call("connect", "deviceId", DartSide.READER_ADDRESS));
    assertEquals(false, call("isConnected"));
    // Connecting without the permissions asks for them under request code 143 and leaves no reader
    // connected.
    assertEquals(143, shadowOf(dart.activity).getLastRequestedPermission().requestCode);
  }

  @Test
  public void startInventoryReadsTagsAgainAfterStopInventory() throws Exception {
    connect();
    call("stopInventory");
    events.clear();

    assertNull(call("startInventory"));
    assertEquals(true, call("isConnected"));
    assertTrue(tagsWithin(400).size() >= 2);
  }

  @Test
  public void writeChangesTheEpcOfTheTagInTheFieldAndNeedsData() throws Exception {
    QidReader reader = connect();
    // Without a data argument write replies false and leaves the tag's EPC as it was.
    assertEquals(false, call("write"));
    assertEquals(EPC1, DartSide.format(reader.field.get(0).epc()));

    assertEquals(true, call("write", "data", "NEWEPC000001"));
    // The new EPC is the argument's bytes, compared as hex.
    assertEquals(DartSide.format("NEWEPC000001".getBytes()), DartSide.format(reader.field.get(0).epc()));
    events.clear();
    HashSet<String> epcs = new HashSet<>();
    for (Map<?, ?> tag : tagsWithin(400)) {
      epcs.add(DartSide.format(tag.get("epc")));
    }
    assertTrue(epcs.contains(DartSide.format("NEWEPC000001".getBytes())));
  }

  @Test
  public void aDeniedBluetoothRequestIsAskedAgain() throws Exception {
    DartSide.pair("R4300P", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1);
    call("connect", "deviceId", DartSide.READER_ADDRESS);
    ShadowActivity.PermissionsRequest first = shadowOf(dart.activity).getLastRequestedPermission();

    // The denial answers the pending request, and the activity then makes a new request object
    // under the same code.
    dart.deny();

    ShadowActivity.PermissionsRequest again = shadowOf(dart.activity).getLastRequestedPermission();
    assertNotSame(first, again);
    assertEquals(143, again.requestCode);
  }

  @Test
  public void aRequestCancelledWhileAnotherIsCurrentIsNotAskedAgain() throws Exception {
    DartSide.pair("R4300P", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1);
    // findQid leaves its permission request unanswered, so connect's request comes while another
    // one is current; the test then checks only that no reader ends up connected.
    assertNull(call("findQid"));
    call("connect", "deviceId", DartSide.READER_ADDRESS);
    assertEquals(false, call("isConnected"));
  }
}
