// Stand-in for the app's Dart side, and the start: MainActivity is created under Robolectric,
// which stands for Android here; this class then listens on the event channel and sends the
// method calls read from standard input, one a line ("connect deviceId=..."), printing each reply,
// each event and each permission request. "grant" and "deny" answer the Bluetooth permissions as
// the user would on the system's dialog; "wait N" lets N seconds pass. Its command line gives the simulated qID reader that the
// host pairs: model, serial number, info text, then each tag in its field as EPC:TID[:USER] in hex.
package dart;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.dramerex.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import qid.QidDeviceShadow;
import qid.QidReader;

@RunWith(RobolectricTestRunner.class)
public class DartSide {
  public static final String METHOD_CHANNEL = "com.ankaref.ebis.method_channel";
  public static final String EVENT_CHANNEL = "com.ankaref.ebis.event_channel";
  public static final String NO_REPLY = "no reply";
  public static final String[] BLUETOOTH_PERMISSIONS = {
    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN
  };
  public static final String READER_ADDRESS = "00:0E:4D:00:00:01";
  private static final String END = new String("end of input");

  public MainActivity activity;
  private BinaryMessenger messenger;
  private ShadowActivity.PermissionsRequest answered;

  public static void main(String[] args) {
    if (args.length > 0 && args.length < 3) {
      System.err.println("usage: ./start.sh [MODEL SERIAL INFO [EPC:TID[:USER] ...]]");
      System.exit(2);
    }
    System.setProperty("qid.reader", String.join("\n", args));
    Result result = new JUnitCore().run(DartSide.class);
    for (Failure failure : result.getFailures()) {
      System.err.println(failure.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /** Creates MainActivity, which configures the engine and registers both channels. */
  public MainActivity start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    return activity;
  }

  /** As the host: turns the adapter on and pairs one device, answered by a simulated reader. */
  public static QidReader pair(String model, String serial, String info, String... tags) {
    QidReader reader = new QidReader(model, serial, info, tags);
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    shadowOf(adapter).setBondedDevices(Set.of(QidDeviceShadow.pair(READER_ADDRESS, reader)));
    return reader;
  }

  public void listen(EventChannel.EventSink sink) {
    ((EventChannel.StreamHandler) messenger.getMessageHandler(EVENT_CHANNEL)).onListen(null, sink);
  }

  /** Sends one method call and returns the reply, or NO_REPLY where the handler sends none. */
  public Object call(String method, Map<String, String> arguments) {
    Object[] reply = {NO_REPLY};
    ((MethodChannel.MethodCallHandler) messenger.getMessageHandler(METHOD_CHANNEL))
        .onMethodCall(new MethodChannel.MethodCall(method, arguments), result -> reply[0] = result);
    return reply[0];
  }

  /** Grants the permissions and hands the result of a pending request to the activity. */
  public void grant() {
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_PERMISSIONS);
    answer(PackageManager.PERMISSION_GRANTED);
  }

  /** Hands a denial of the pending request to the activity. */
  public void deny() {
    answer(PackageManager.PERMISSION_DENIED);
  }

  private void answer(int result) {
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    if (request != null && request != answered) {
      answered = request;
      // As the system does before it hands the result on: the request is no longer current.
      ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
      int[] results = new int[request.requestedPermissions.length];
      Arrays.fill(results, result);
      activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }
  }

  /** Runs the messages posted to the main looper. */
  public static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Maps in key order and byte arrays as hex. */
  public static String format(Object value) {
    if (value instanceof byte[]) {
      StringBuilder hex = new StringBuilder();
      for (byte b : (byte[]) value) {
        hex.append(String.format("%02X", b));
      }
      return hex.toString();
    }
    if (value instanceof Map) {
      StringBuilder text = new StringBuilder("{");
      for (Map.Entry<?, ?> entry : new TreeMap<>((Map<?, ?>) value).entrySet()) {
        text.append(text.length() > 1 ? ", " : "").append(entry.getKey()).append(": ")
            .append(format(entry.getValue()));
      }
      return text.append("}").toString();
    }
    return String.valueOf(value);
  }

  @Test
  public void run() throws Exception {
    BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    Thread input = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) {
          lines.add(line);
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
      lines.add(END);
    });
    input.setDaemon(true);
    input.start();

    String[] reader = System.getProperty("qid.reader", "").split("\n");
    if (reader.length >= 3) {
      pair(reader[0], reader[1], reader[2], Arrays.copyOfRange(reader, 3, reader.length));
      System.out.println("paired qID-" + reader[1] + " at " + READER_ADDRESS);
    }
    start();
    listen(event -> System.out.println("event: " + format(event)));
    System.out.println("started; listening on " + EVENT_CHANNEL);
    ShadowActivity.PermissionsRequest shown = null;
    for (String line; (line = lines.poll(20, TimeUnit.MILLISECONDS)) != END; idle()) {
      ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
      if (request != shown) {
        shown = request;
        System.out.println("permission request " + request.requestCode + ": "
            + String.join(", ", request.requestedPermissions));
      }
      String[] words = line == null ? new String[0] : line.trim().split("\\s+");
      if (words.length == 0 || words[0].isEmpty()) {
        continue;
      }
      if (words[0].equals("grant")) {
        grant();
        System.out.println("granted: " + String.join(", ", BLUETOOTH_PERMISSIONS));
      } else if (words[0].equals("deny")) {
        deny();
        System.out.println("denied");
      } else if (words[0].equals("wait")) {
        long end = System.currentTimeMillis() + (long) (Double.parseDouble(words[1]) * 1000);
        while (System.currentTimeMillis() < end) {
          idle();
          Thread.sleep(20);
        }
      } else {
        Map<String, String> arguments = new HashMap<>();
        for (int i = 1; i < words.length; i++) {
          String[] pair = words[i].split("=", 2);
          arguments.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        System.out.println(words[0] + " -> " + format(call(words[0], arguments)));
      }
    }
    idle();
  }
}
