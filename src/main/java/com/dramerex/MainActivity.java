/*
 * Bridges a Flutter app to a Bluetooth RFID reader. Dart calls arrive on a method channel and are
 * dispatched in handleMessages. The connect and startInventory calls start a new thread that runs
 * OtherThread.connect, which asks ReaderUtility for a reader and attaches a tag listener. Tag
 * reads and connection notices are posted through mainHandler to the main looper, whose callback
 * pushes them to the event channel sink. mainHandler is created only in onListen, so Dart must
 * subscribe to the event channel before connecting for those posts to have a target.
 */
package com.dramerex;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.dramerex.caen.ReaderUtility;

import rfid.core.ReaderChannel;
import rfid.core.Tag;
import rfid.core.RfidReader;
import rfid.core.TagEvent;
import rfid.core.TagListener;
import rfid.core.TagReading;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugins.GeneratedPluginRegistrant;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MainActivity extends FlutterActivity {
  /**
   * Both channel names must match the names used on the Dart side.
   */
  private static final String METHOD_CHANNEL = "com.ankaref.ebis.method_channel";
  private static final String EVENT_CHANNEL_READ = "com.ankaref.ebis.event_channel";

  /**
   * Request code for the permission asked in getDevices. It differs from ReaderUtility's code, so
   * ReaderUtility does not act on these results.
   */
  private static final int PERMISSION_REQUEST_BLUETOOTH_CONNECT = 1979;
  private boolean isBluetoothConnected = false;

  /**
   * The handler callback forwards message.obj whatever the what value is, so these codes only
   * label the messages.
   */
  private interface MessageConstants {
    int MESSAGE_READ = 0;
    int MESSAGE_WRITE = 1;
    int MESSAGE_TOAST = 2;
  }

  /**
   * Replaced by each incoming call and answered within that same call's handler.
   */
  MethodChannel.Result selectedResult;
  TagListener eventListener;
  EventChannel.StreamHandler readStreamHandler;
  EventChannel readEventChannel;
  OtherThread thread;

  private Handler mainHandler;

  /**
   * Runs the blocking reader search on a new thread, so the platform thread that delivers method
   * calls is not held up.
   */
  private void connect(String deviceID) {
    new Thread(thread::connect).start();
  }

  private void disconnect() {
    thread.disconnect();
  }

  @Override
  public void configureFlutterEngine(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
    GeneratedPluginRegistrant.registerWith(flutterEngine);
    // The OtherThread must exist before the handlers are installed, because the channel branches
    // reach the reader through it.
    thread = new OtherThread();
    setEventHandler(flutterEngine);
    handleMessages(flutterEngine);
  }

  /**
   * Maps the hardware address of each bonded device whose name starts with "qID-" to its name.
   * Returns null when the Android 12+ permission is missing (after asking for it) or when nothing
   * is bonded. Returns an empty map when bonded devices exist but none match.
   */
  private HashMap<String, String> getDevices() {

    HashMap<String, String> list = new HashMap<String, String>();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      // Android 12+
      if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
          != PackageManager.PERMISSION_GRANTED) {
        androidx.core.app.ActivityCompat.requestPermissions(
            this,
            new String[] {Manifest.permission.BLUETOOTH_CONNECT},
            PERMISSION_REQUEST_BLUETOOTH_CONNECT);
        // The permission dialog answers later through onRequestPermissionsResult, so findQid
        // replies null and Dart has to ask again once the permission is granted.
        return null;
      }
    }

    Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    if (pairedDevices.size() > 0) {
      // There are paired devices. Get the name and address of each paired device.
      for (BluetoothDevice device : pairedDevices) {
        if (device.getName().startsWith("qID-")) {
          String deviceName = device.getName();
          String deviceHardwareAddress = device.getAddress();
          list.put(deviceHardwareAddress, deviceName);
        }
      }
      return list;
    }
    return null;
  }

  private void handleMessages(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
    MethodChannel channel =
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), MainActivity.METHOD_CHANNEL);
    // Each branch sets retVal and falls through to the single success call at the end; write
    // without data and unknown methods return early.
    channel.setMethodCallHandler((call, result) -> {
      selectedResult = result;
      Object retVal = null;
      if (call.method.equals("findQid")) {
        retVal = getDevices();
      } else if (call.method.equals("connect")) {
        // Expects a map argument holding "deviceId".
        HashMap<String, String> arguments = call.arguments();
        String deviceID = arguments.get("deviceId");
        Log.d("TAG", deviceID);
        connect(deviceID);
        // These branches reply null. The connection itself is posted on the event channel.
      } else if (call.method.equals("stopInventory")) {
        stopInventory();
      } else if (call.method.equals("startInventory")) {
        startInventory();
      } else if (call.method.equals("abort")) {
        disconnect();
      } else if (call.method.equals("disconnect")) {
        // Like abort, this ends in thread.disconnect, reached here through stopInventory.
        stopInventory();
      } else if (call.method.equals("isConnected")) {
        // True while OtherThread holds the reader that getReader returned; disconnect clears it
        // only when the reader's own disconnect succeeds.
        retVal = thread.reader != null;
      } else if (call.method.equals("write")) {
        HashMap<String, String> arguments = call.arguments();
        String data = arguments.get("data");
        // A call without a "data" entry is answered false, and nothing is written.
        if (data == null) {
          selectedResult.success(false);
          return;
        }
        write(data);

        // The reply is true even when the write found no reader or no tag, since OtherThread.write
        // only prints its errors.
        retVal = true;
      } else if (call.method.equals("serial")) {
        // Serial and firmware come from static fields filled by the last successful getReader;
        // before any connection they are null.
        retVal = ReaderUtility.getSerialNumber();
      } else if (call.method.equals("firmware")) {
        retVal = ReaderUtility.getFirmwareReleaseVersion();
      } else {
        // Unknown method names get no reply at all.
        return;
      }
      selectedResult.success(retVal);
    });
  }

  private void setEventHandler(io.flutter.embedding.engine.FlutterEngine flutterEngine) {
    readEventChannel = new EventChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), EVENT_CHANNEL_READ);
    readStreamHandler = new EventChannel.StreamHandler() {
      @Override
      public void onListen(Object arguments, EventChannel.EventSink events) {
        // Forwards the payload of each message posted to mainHandler to Flutter
        mainHandler =
            new Handler(
                getMainLooper(),
                new Handler.Callback() {
                  @Override
                  public boolean handleMessage(Message message) {
                    // Messages without a payload are dropped.
                    if (message.obj != null) {
                      events.success(message.obj);
                    }
                    // Returning false lets Handler.handleMessage run as well, which does nothing
                    // for a plain Handler.
                    return false;
                  }
                });
      }

      // mainHandler is left in place, so later posts still go to the sink given in the last
      // onListen.
      @Override
      public void onCancel(Object arguments) {
      }
    };
    readEventChannel.setStreamHandler(readStreamHandler);
  }

  /**
   * Connecting starts the inventory, as stopping it disconnects.
   */
  private void startInventory() {
    new Thread(thread::connect).start();
  }

  private void write(String data) {
    // String.getBytes uses the platform default charset to produce the bytes written to the tag.
    thread.write(data.getBytes());
  }

  /**
   * Hands the permission results on to the ReaderUtility, which asks again after a denial.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // ReaderUtility handles only its own request code, so results for the code used in getDevices
    // stop here.
    thread.readerUtility.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  private void stopInventory() {
    disconnect();
  }

  /**
   * Holds the ReaderUtility, created with this activity as its context, and the reader currently
   * connected. Its methods are called directly and run on the calling thread.
   */
  private class OtherThread extends Thread {
    ReaderUtility readerUtility = new ReaderUtility(MainActivity.this);
    RfidReader reader;

    /**
     * Returns a new array holding a's bytes followed by b's. The IOException is declared by
     * OutputStream, but a ByteArrayOutputStream does not throw it.
     */
    private byte[] concatenateByteArrays(byte[] a, byte[] b) {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      try {
        outputStream.write(a);
        outputStream.write(b);
      } catch (IOException e) {
        e.printStackTrace();
      }
      return outputStream.toByteArray();
    }

    /**
     * Synchronized on this OtherThread, so overlapping calls run one at a time. It first drops any
     * current reader and its listener. It then builds a fresh listener before the reader exists,
     * so the listener can be attached as soon as getReader returns.
     */
    private synchronized void connect() {
      disconnect();
      eventListener = new TagListener() {
        @Override
        public void CAENRFIDTagNotify(TagEvent tagEvent) {
          HashMap<String, Object> tagData = new HashMap<>();
          List<Tag> listTag = tagEvent.getTags();

          // All tags share one map, so when an event holds several tags each one overwrites the
          // same three keys. For tags A then B, only B's values are sent.
          for (Tag tag : listTag) {
            tagData.put("epc", tag.getRawData());
            tagData.put("tid", tag.getUserData());
            tagData.put("rssi", tag.getFlags());
          }

          // Each event posts a map of its own, so a later event can't overwrite one not yet sent.
          HashMap<String, Object> notifyMessage = new HashMap<>();
          notifyMessage.put("tag", tagData);

          // arg1 and arg2 are unused placeholders; the map reaches Dart through the handler
          // created in onListen.
          mainHandler.obtainMessage(MessageConstants.MESSAGE_READ, -1, -1, notifyMessage).sendToTarget();
        }
      };

      // This runs on a thread of its own, started by connect or startInventory, and blocks it
      // while the paired devices are tried. Two such threads connect one after the other.
      reader = ReaderUtility.getReader(true, MainActivity.this, () -> informMainThread(true));
      // getReader returns null when no device could be connected, and isConnected then reports
      // false.
      if (reader != null) {
        reader.addTagListener(eventListener);
      }

    }

    /**
     * Posts {"connection": connection} to Dart on the same path as tag reads.
     */
    private void informMainThread(boolean connection) {
      HashMap<String, Object> connectionMessage = new HashMap<>();
      connectionMessage.put("connection", connection);
      mainHandler.obtainMessage(MessageConstants.MESSAGE_READ, -1, -1, connectionMessage).sendToTarget();
    }

    /**
     * Writes the bytes into the EPC bank of the tag in the field, after the CRC and PC words (byte
     * address 4). With no reader or no tag nothing is written.
     */
    public void write(byte[] bytes) {
      if (reader != null) {
        try {
          ReaderChannel source = reader.getSource("Source_0");
          // An empty tag array makes tags[0] throw, and the catch below only prints it.
          TagReading[] tags = source.listTags(new byte[0], (short) 0, (short) 0);
          if (tags != null) {
            source.writeData(tags[0], (short) 1, (short) 4, (short) bytes.length, bytes);
          }
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

    /**
     * If removing the listener or disconnecting throws, reader keeps its value, so isConnected
     * still reports true.
     */
    public void disconnect() {
      if (reader != null) {
        try {
          reader.removeTagListener(eventListener);
          reader.disconnect();
          reader = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }
}
