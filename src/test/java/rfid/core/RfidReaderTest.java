package rfid.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import dart.DartSide;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import qid.QidReader;

@RunWith(RobolectricTestRunner.class)
public class RfidReaderTest {
  static final String EPC1 = "E28011606000020500000001";
  static final String TID1 = "E2801160200074CF";
  static final String EPC2 = "E28011606000020500000002";
  static final String TID2 = "E2801160200074D0";
  static final byte[] NO_MASK = new byte[0];

  private QidReader qid;
  private final RfidReader reader = new RfidReader();
  private ReaderChannel source;

  @Before
  public void connect() throws Exception {
    qid = DartSide.pair("qIDmini", "0042", "qID-FW 1.4.2", EPC1 + ":" + TID1, EPC2 + ":" + TID2);
    BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next();
    reader.connect(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    source = reader.getSource("Source_0");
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
    reader.stopInventory();
  }

  @Test
  public void aReplySplitAcrossChunksIsPutBackTogether() throws Exception {
    String[] tags = new String[40];
    for (int i = 0; i < tags.length; i++) {
      tags[i] = String.format("E280116060000205%08X:%s", 0x100 + i, TID1);
    }
    // 42 records of over 70 bytes each: the link reads at most 1024 bytes a chunk
    qid.field.addAll(new QidReader("", "", "", tags).field);

    assertEquals(42, source.listTags(NO_MASK, (short) 0, (short) 0).length);
  }
}
