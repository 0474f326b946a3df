package com.dramerex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import dart.DartSide;

import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final DartSide dart = new DartSide();

  @Before
  public void start() {
    dart.start();
  }

  private Object call(String method) {
    return dart.call(method, new HashMap<>());
  }

  private static BluetoothDevice device(String address, String name) {
    BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
    shadowOf(device).setName(name);
    return device;
  }

  @Test
  public void startRegistersBothChannels() {
    BinaryMessenger messenger = dart.activity.getFlutterEngine().j().e();
    assertNotNull(messenger.getMessageHandler(DartSide.METHOD_CHANNEL));
    assertNotNull(messenger.getMessageHandler(DartSide.EVENT_CHANNEL));
  }

  @Test
  public void findQidAsksForThePermissionThenListsQidDevices() {
    assertNull(call("findQid"));
    assertEquals(1979, shadowOf(dart.activity).getLastRequestedPermission().requestCode);

    dart.grant();
    assertNull(call("findQid"));

    shadowOf(BluetoothAdapter.getDefaultAdapter())
        .setBondedDevices(Set.of(device("00:11:22:33:44:55", "Headset")));
    assertEquals(Map.of(), call("findQid"));

    shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(
        Set.of(device("00:11:22:33:44:55", "Headset"), device("00:11:22:33:44:66", "qID-0042")));
    assertEquals(Map.of("00:11:22:33:44:66", "qID-0042"), call("findQid"));
  }

  @Test
  public void isConnectedIsFalseWithoutReader() {
    assertEquals(false, call("isConnected"));
  }

  @Test
  public void unknownMethodGetsNoReply() {
    assertEquals(DartSide.NO_REPLY, call("scan"));
  }
}
