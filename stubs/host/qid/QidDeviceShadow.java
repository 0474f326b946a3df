// Part of the qID reader stand-in: a Robolectric shadow of BluetoothDevice whose RFCOMM sockets
// reach the simulated reader paired under the device's address. Registered in
// robolectric.properties.
package qid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

@Implements(BluetoothDevice.class)
public class QidDeviceShadow extends ShadowBluetoothDevice {
  private static final Map<String, QidReader> READERS = new ConcurrentHashMap<>();

  @RealObject private BluetoothDevice device;

  /** A bonded device named "qID-" and the reader's serial, answered by the reader. */
  public static BluetoothDevice pair(String address, QidReader reader) {
    READERS.put(address, reader);
    BluetoothDevice device = newInstance(address);
    QidDeviceShadow shadow = Shadow.extract(device);
    shadow.setName("qID-" + reader.serial);
    shadow.setBondState(BluetoothDevice.BOND_BONDED);
    return device;
  }

  /**
   * A new socket each time, its streams wired to the reader. What the app writes is flushed at
   * once, as a radio would send it; a piped stream's reader otherwise waits up to a second.
   */
  @Implementation
  protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
    BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
    ShadowBluetoothSocket streams = Shadow.extract(socket);
    PipedInputStream fromApp = new PipedInputStream();
    streams.setOutputStream(new PipedOutputStream(fromApp) {
      @Override
      public void write(byte[] b, int off, int len) throws IOException {
        super.write(b, off, len);
        flush();
      }
    });
    QidReader reader = READERS.get(device.getAddress());
    if (reader != null) {
      reader.serve(fromApp, streams.getInputStreamFeeder());
    }
    return socket;
  }
}
