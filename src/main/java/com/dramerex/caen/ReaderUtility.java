/*
 * Connects to a Bluetooth RFID reader and keeps the result in static fields shared by every
 * instance and thread. getReader tries each bonded device in turn over an RFCOMM socket from
 * getSocket. It configures the first device that answers, records its serial and firmware, and
 * runs the callback. On Android 12+ without Bluetooth permissions it asks for them and returns
 * null, and onRequestPermissionsResult asks again when the grant is refused. The constructor only
 * stores the context.
 */
package com.dramerex.caen;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.dramerex.Callback;

import rfid.core.ReaderChannel;
import rfid.core.Mode;
import rfid.core.Tag;
import rfid.core.RfidReader;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class ReaderUtility
{
    /**
     * Matched in onRequestPermissionsResult; results for any other code are ignored.
     */
    public static final int PERMISSION_REQUEST_BLUETOOTH_CONNECT = 143;

    public static String serialNumber;
    public static String firmwareReleaseVersion;
    public  static Activity activity;
    public static Context context;
    public static boolean readTid = false;
    public static BluetoothSocket socket;
    /**
     * Replaced by a new RfidReader on every getReader call, including calls that return null.
     */
    public static RfidReader reader;
    public static BluetoothAdapter adapter;
    public static List<Tag> tagList;

    public ReaderUtility(Context context_)
    {
        context = context_;
    }

    public static RfidReader getReader()
    {
        return reader;
    }

    public static boolean isReadTid()
    {
        return readTid;
    }

    public static void setReadTid(boolean readTid)
    {
        ReaderUtility.readTid = readTid;
    }
    /**
     * Converts with the platform default charset; only a null array is rejected.
     */
    public static String byteToString(byte[] bytes) throws Exception
    {
        if(bytes == null){
            throw new Exception("The byte array must have at least 1 byte.");
        }
        return new String(bytes);
    }

    public static void setReader(RfidReader reader)
    {
        ReaderUtility.reader = reader;
    }

    public static String getSerialNumber()
    {
        return serialNumber;
    }

    public static void setSerialNumber(String serialNumber)
    {
        ReaderUtility.serialNumber = serialNumber;
    }

    /**
     * Compares case-insensitively: "r4300p" becomes "R4300P" and yields 1500, while any other
     * model yields 500.
     */
    public static int getMaxPower(final String stringModel) {
        final String model = stringModel.toUpperCase();
        if (model.equals("R4300P")) {
            return 1500;
        }
        return 500;
    }

    /**
     * Returns the configured reader, or null when Bluetooth is absent or off, permissions are
     * missing, nothing is bonded or every bonded device fails. It also stores the activity for
     * later permission requests.
     */
    public static RfidReader getReader(final boolean dynamicQ, Activity activity, final Callback connectionListener)
    {
        ReaderUtility.activity = activity;

        reader = new RfidReader();
        // The standard Serial Port Profile UUID, used for the RFCOMM socket.
        final UUID CAEN_DEFAULT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

        adapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null on devices without Bluetooth.
        if ((adapter != null) && adapter.isEnabled())
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // Android 12+
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(
                            activity,
                            new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                            PERMISSION_REQUEST_BLUETOOTH_CONNECT);
                    // The permission answer arrives later, so the caller gets null and must call
                    // getReader again after the grant.
                    return null;
                }
            }

            // Shared by all devices: the bond state is awaited once
            boolean connected = false;
            final Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
            // Every bonded device is tried, not only "qID-" ones, in the set's iteration order,
            // which is undefined.
            for (final BluetoothDevice device : pairedDevices)
            {
                try
                {
                    // A failure while creating the socket advances the static strategy counter in
                    // getSocket.
                    socket = getSocket(device, CAEN_DEFAULT_UUID);
                    // Any exception from here through writeBlock sends control to the catch, and
                    // the loop moves on to the next device.
                    reader.connect(socket);

                    // Spins, yielding, until the device reads as bonded. If it never does, this
                    // call never returns.
                    while (!connected) {
                        Thread.yield();

                        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                            connected = true;
                        }
                    }
                    // Power comes from the model string, for example 1500 for an R4300P.
                    reader.setPower(getMaxPower( reader.getReaderVersion().getModel()));

                    setSerialNumber(reader.getReaderVersion().getSerial());
                    setFirmwareReleaseVersion(reader.getReaderInfo());

                    ReaderChannel readerChannel = reader.getSource("Source_0");
                    readerChannel.setPower(0);
                    readerChannel.setMode(Mode.MODE_9);

                    // With dynamicQ the read point becomes 7 | 16 = 23; otherwise it stays 7.
                    short readPoint = 7;

                    if (dynamicQ)
                    {
                        readerChannel.setThreshold(12);
                        readPoint = (short) (readPoint | 16);
                    }

                    readerChannel.writeBlock(new byte[0], (short) 0, (short) 0, readPoint);

                    // The connection is reported once the reader is configured, so at most once
                    connectionListener.run();
                    return reader;
                }
                catch (Exception ignored)
                {
                    // Closes the link, so that the next device can be connected
                    reader.disconnect();
                }
            }

            // Reached when no bonded device could be connected and configured; the static reader
            // still holds the new, unconnected instance.
            return null;
        }
        else
        {
            return null;
        }
    }

    public static String getFirmwareReleaseVersion()
    {
        return firmwareReleaseVersion;
    }

    public static void setFirmwareReleaseVersion(String firmwareReleaseVersion)
    {
        ReaderUtility.firmwareReleaseVersion = firmwareReleaseVersion;
    }

    /**
     * Only ever increased, so it carries across calls: each later getSocket call starts at the
     * strategy the counter has reached.
     */
    static int count = 0;

    // Tries a different socket creation strategy after each failure
    @SuppressLint("MissingPermission")
    private static BluetoothSocket getSocket(BluetoothDevice device, UUID uuid)
    {
        // Each strategy covers two counts: 0-1 uses the service record, 2-3 uses
        // createRfcommSocket on channel 1 through reflection, 4-5 uses createInsecureRfcommSocket
        // on channel 1, and 6 or more uses the insecure service record. Only an exception thrown
        // during creation moves on; a socket that later fails to connect does not.
        BluetoothSocket returnobj = null;

        try
        {
            if (count < 2)
            {
                returnobj = device.createRfcommSocketToServiceRecord(uuid);
            }
            else if (count < 4)
            {
                Method m = device.getClass().getMethod("createRfcommSocket", int.class);
                returnobj = (BluetoothSocket) m.invoke(device, 1);
            }
            else if (count < 6)
            {
                Method m = device.getClass().getMethod("createInsecureRfcommSocket", int.class);
                returnobj = (BluetoothSocket) m.invoke(device, 1);
            }
            else
            {
                returnobj = device.createInsecureRfcommSocketToServiceRecord(uuid);
            }
        }
        catch (Exception e)
        {
            // Recursion stops once count passes 6. If every attempt throws from count 0, counts 0
            // to 7 are tried, eight attempts in all, and the eighth failure returns null.
            if (count <= 6)
            {
                count++;
                returnobj = getSocket(device, uuid);
            }
        }

        return returnobj;
    }

    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_BLUETOOTH_CONNECT:
                // Code 143 is acted on only on Android 12+.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                {
                    // Only the first result is checked, which corresponds to BLUETOOTH_CONNECT in
                    // the request order. Empty results are a cancellation, made while another
                    // request was current: asking again then would be cancelled again, without end.
                    if (grantResults.length > 0
                            && grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {

                        // Uses the activity stored by the latest getReader call.
                        ActivityCompat.requestPermissions(activity,
                                new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                                PERMISSION_REQUEST_BLUETOOTH_CONNECT);
                    }
                }
                break;
        }
    }
}
