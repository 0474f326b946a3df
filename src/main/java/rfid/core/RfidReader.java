/*
 * Drives an RFID reader over a byte link by encoding commands as framed records, sending them and
 * decoding the framed replies. Each command builds a frame with FrameBuilder, sends it through
 * DataHandler.sendFrame and waits in pollPacket for the reply with the same sequence number, which
 * ResponseParser then reads record by record. DataHandler gathers received bytes, splits them into
 * frames and loose records, and queues them by sequence; loose records go to the sequence that
 * startInventory registered. An inventory either reports its tags at once or runs InventoryLoop on
 * a worker thread that notifies TagListeners until the reader signals the end, with the listening
 * flag under stateLock marking a run in progress. connect must be called before any command, since
 * it creates the DataHandler they all use.
 */
package rfid.core;

import android.bluetooth.BluetoothSocket;
import android.util.Log;

import bluetooth.BluetoothLink;
import bluetooth.DataChunk;
import bluetooth.DataListener;
import usb.UsbChunk;
import serial.SerialChunk;
import network.NetworkChunk;
import listeners.ListenerRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TooManyListenersException;

/**
 * Comanda il kit RFID.
 */
public final class RfidReader {
    // High level communication channel names.
    private static String[] sourceIds = {
            "Source_0", "Source_1", "Source_2", "Source_3"
    };
    /**
     * Each bitN is the single-bit mask with value N (bit256 is 0x100). These masks pick out the
     * inventory flags.
     */
    private final int bit1 = 0x001;
    private final int bit2 = 0x002;
    private final int bit4 = 0x004;
    private final int bit8 = 0x008;
    private final int bit16 = 0x010;
    private final int bit32 = 0x020;
    private final int bit64 = 0x040;
    private final int bit128 = 0x080;
    private final int bit256 = 0x100;
    private final int bit512 = 0x200;
    private final int bit1024 = 0x400;
    private final int bit2048 = 0x800;
    /**
     * Applied by readTags to the caller's flags before sending. 0xF159 keeps bits 0x1, 0x8, 0x10,
     * 0x40, 0x100 and 0x1000 through 0x8000, so miscParams 0x0047 is sent as 0x0041, with bits 0x4
     * and 0x2 dropped.
     */
    private final int readerFlagsMask = 0xF159;
    /**
     * Bits 0x200, 0x400 and 0x800 (bit512, bit1024, bit2048). startInventory and readTags clear
     * them unless PersistenceFlags.hasPersistFlag accepts the combined WP_1170E13 and WP_1170X05
     * codes.
     */
    private final int persistenceFlagsMask = 0x0E00;

    /**
     * Guards listening. The caller's thread sets it in startInventory, stopInventory reads it
     * while waiting, and the worker clears it when InventoryLoop ends, so all three threads meet
     * on this one monitor.
     */
    private final Object stateLock = new Object();
    private final Object sendLock = new Object();


    /**
     * Link type chosen in connect. sendFrame, takePacket, stopInventory and disconnect branch on
     * it to pick the output stream or receive path; connect sets TAG_TYPE_5, which writes through
     * bluetoothOut.
     */
    private TagType state;
    /**
     * Thread running InventoryLoop for the latest background inventory. disconnect waits for it to
     * end and interrupts it if it is still alive after about one second.
     */
    private Thread workerThread;
    private InputStream bluetoothIn;
    private OutputStream networkOut;
    /**
     * Obtained from the link in connect and written by sendFrame while state is TAG_TYPE_5.
     */
    private OutputStream bluetoothOut;
    private OutputStream serialOut;
    /**
     * Created in connect. Every command sends and receives through it, so a command issued before
     * connect meets a null reference.
     */
    private DataHandler dataHandler;
    /**
     * Set only after the link and its streams open in connect, and cleared by the TAG_TYPE_5 path
     * of disconnect; it makes a second connect fail and a disconnect without a connection return
     * at once.
     */
    private boolean connected;
    /**
     * True from the moment startInventory hands work to the worker until InventoryLoop finishes.
     * Each access shown holds stateLock, and startInventory refuses to start while it is set.
     */
    private boolean listening = false;
    private boolean aborted = false;
    private BluetoothLink bluetooth;
    /**
     * Four channels, indexed by getSource from the names Source_0 to Source_3 and created in the
     * constructor, so they exist before any link is open.
     */
    private ReaderChannel sources[]; // channels
    /**
     * Holds class and listener pairs; notifyTagReport reads them back as a flat array of
     * alternating entries.
     */
    protected ListenerRegistry listeners = new ListenerRegistry();
    protected List<Object> pCommands = new ArrayList<Object>();
    private String[] names = {
            "Ant0", "Ant1", "Ant2", "Ant3"
    };

    /**
     * Delivers one TagEvent to each registered TagListener on the calling thread, which is the
     * worker thread during a background inventory. A null event, passed when nothing was
     * collected, is dropped, so listeners never receive an empty report.
     */
    private void notifyTagReport(TagEvent ev) {
        if (ev == null)
            return;

        // The array alternates listener class and listener instance, hence the step of two: index
        // i holds the class and i + 1 the listener, and only pairs registered under
        // TagListener.class are called.
        Object[] listenerList = listeners.getListeners();
        for (int i = 0; i < listenerList.length; i += 2) {
            if (listenerList[i] == TagListener.class)
                ((TagListener) listenerList[i + 1]).CAENRFIDTagNotify(ev);
        }
    }

    /**
     * Generic command round trip with no timeout record; transceiveExtended does the work.
     */
    private byte[] transceive(String source, TagReading tag, short commandId, short length, byte[] cmdData, short responseLength) throws RfidException {
        return transceiveExtended(source, tag, commandId, length, cmdData, responseLength, null);
    }

    /**
     * Builds a command-168 frame carrying the optional source, tag mask, one-byte command,
     * optional payload, expected response length and optional timeout, sends it and returns the
     * value of the reply's data record (type 77). Example: source Source_0 with no tag, no payload
     * and no timeout gives 10 + 8 + 15 + 7 + 8 = 48 bytes, which is the length setLength writes
     * into the header.
     */
    private byte[] transceiveExtended(String source, TagReading tag, short commandId, short length, byte[] cmdData, short responseLength, Integer timeout) throws RfidException {
        FrameBuilder fb = new FrameBuilder();
        byte[] command = {(byte) commandId};
        short sequence = fb.beginFrame();
        // offset tracks the total frame length: each append returns the number of bytes it added,
        // starting from the ten-byte frame header.
        short offset = 10; // Header size
        offset += fb.appendHeader((short) 168);

        // Source names travel as a NUL-terminated string record of type 251; a null source leaves
        // the record out.
        if (source != null) offset += fb.appendString((short) 251, source);
        // A tag mask is sent as a short length record (type 15) followed by its raw bytes (type
        // 17).
        if (tag != null) {
            offset += fb.appendShort((short) 15, tag.getLength());
            offset += fb.appendBytes((short) 17, tag.getData());
        }
        offset += fb.appendBytes((short) 121, command);
        // A zero length means no payload: both the length record and the data record are left out,
        // so cmdData is not read and may be null.
        if (length != 0) {
            offset += fb.appendShort((short) 80, length);
            offset += fb.appendBytes((short) 77, cmdData);
        }
        // The expected response size reuses record type 80; the same value later caps the size
        // accepted for the reply's data record.
        offset += fb.appendShort((short) 80, responseLength);

        if (timeout != null) {
            offset += fb.appendInt((short) 115, timeout);
        }
        // Stores the total at bytes 8-9 of the header; it comes last because the total is only
        // known after every append has run.
        fb.setLength(offset);

        // A false return means the stream write threw IOException; no reply is awaited then.
        if (!dataHandler.sendFrame(fb)) throw new RfidException("@ CommERR[234]");
        // Poll for the response
        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 168);
        // pollPacket returns null after about ten seconds (1000 tries 10 ms apart) without a reply
        // for this sequence.
        if (rp == null)
            throw new RfidException("@ CommERR[235]");

        byte[] data = null;
        String status;

        try {
            // The data record is read first and the status record after it; readBytes refuses a
            // data record longer than responseLength.
            data = rp.readBytes((short) 77, responseLength);
            status = rp.readStatus();
        } catch (RfidException e) {
            // Accept an error whose text still carries Status_OK
            if (e.toString().contains("Status_OK")) {
                // readBytes throws with the text of readStatus when the next record is not of type
                // 77, so a reply holding only a success status arrives here as an exception whose
                // text contains Status_OK; that case becomes an empty result.
                data = new byte[0];
                status = "Status_OK";
            } else {
                throw new RfidException(e.toString());
            }
        }
        // Any other status string, including the AVP_ERROR texts readStatus returns for truncated
        // input, becomes the exception message.
        if (!status.equals("Status_OK"))
            throw new RfidException(status);

        return data;
    }

    /**
     * Registers l for the tag reports of both immediate and background inventories.
     */
    public void addTagListener(TagListener l) {
        listeners.add(TagListener.class, l);
    }

    /**
     * One-byte commands sent without a frame header: setCommand builds a frame holding only the
     * code, and stopInventory uses ABORT this way.
     */
    public enum CommandCode {
        ABORT((byte) 0xAB),
        EVT_TRIGGER_START_ANTICOLLISION((byte) 0xAE),
        EVT_TRIGGER_STOP_ANTICOLLISION((byte) 0xAD),
        EVT_TRIGGER_CLEAR_BUFFER((byte) 0xCB);

        private byte code;

        CommandCode(byte code) {
            this.code = code;

        }

        public byte getCode() {
            return this.code;
        }
    }

    /**
     * Stops delivery to l; notifyTagReport rereads the registry on each report, so the change
     * applies from the next one.
     */
    public void removeTagListener(TagListener l) {
        listeners.remove(TagListener.class, l);
    }

    /**
     * Abbina fisicamente il lettore RFID.
     */
    public void connect(BluetoothSocket socket) throws RfidException {
        // A second connect on the same instance is refused rather than replacing the open link.
        if (connected) {
            throw new RfidException("Already Connected");
        }
        // The link type is fixed before opening, so sendFrame and takePacket take the Bluetooth
        // branch as soon as data flows.
        state = TagType.TAG_TYPE_5;
        // present turns false when opening the link or getting its streams throws IOException.
        boolean present = true;

        try {
            bluetooth = new BluetoothLink(socket);
            bluetooth.open();
            bluetoothOut = bluetooth.getOutputStream();
            bluetoothIn = bluetooth.getInputStream();
            // A fresh DataHandler per connection starts with empty queues, no buffered bytes and
            // an outgoing sequence counter of zero.
            dataHandler = new DataHandler();
            connected = true;

        } catch (IOException e1) {
            present = false;
        }

        // When bluetooth was never assigned, close raises NullPointerException, reported as a
        // communication error; otherwise the link is closed and Reader Not Ready is thrown.
        if (!present) {
            try {
                bluetooth.close();
            } catch (NullPointerException ex) {
                throw new RfidException("@ Bluetooth Communication Error");
            }
        }

        if (!present) throw new RfidException("@ Reader Not Ready");

        try {
            // The handler is registered last, so received bytes reach onBluetoothData only after
            // the streams and the handler itself exist.
            bluetooth.setDataListener(dataHandler);
        } catch (TooManyListenersException e1) {
            throw new RfidException("@ Bluetooth Communication Error");
        }
    }

    /**
     * Sends a command with optional data to the given source and returns the
     * data of the response.
     */
    protected byte[] transmit(String readerId, TagReading tag,
                              byte command, short length, byte[] data, short responseLength)
            throws RfidException {
        // The byte command is widened to short here and cut back to one byte when
        // transceiveExtended writes record 121, so its value survives the round trip.
        return transceive(readerId, tag,
                command, length, data, responseLength);
    }

    /**
     * Disconnette fisicamente il lettore RFID.
     */
    public void disconnect() {

        // Without a connection there is nothing to stop or close, so a repeated call returns at
        // once.
        if (!connected)
            return;

        // Stops the inventory and waits for the worker as the TAG_TYPE_5 branch does, then throws
        // NullPointerException instead of closing a link.
        if (state == TagType.TAG_TYPE_1) {
            stopInventory();
            int i;
            // Waits up to ten 100 ms steps for the worker to exit. Setting i to -1 ends the loop
            // early, since the loop's decrement leaves -2, and a null workerThread reaches the
            // NullPointerException handler with the same effect; i ends at 0 only when all ten
            // steps passed with the worker still alive.
            for (i = 10; i > 0; i--) {
                try {
                    if (workerThread.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        i = -1;
                    }
                } catch (NullPointerException e) {
                    i = -1;
                }
            }

            // Only a worker still alive after the full second is interrupted.
            if (i == 0 && workerThread != null) workerThread.interrupt();

            // No link object is held for this connection type
            throw new NullPointerException();
        }

        if (state == TagType.TAG_TYPE_5) {
            // stopInventory sends ABORT over the link, so it must run before the link is closed
            // below. If it fails, the link is closed all the same and the failure then goes on.
            Throwable stopFailure = null;
            try {
                stopInventory();
            } catch (Throwable t) {
                stopFailure = t;
            }
            int i;
            // Same bounded wait as above: i is 0 afterwards only when the worker outlived all ten
            // 100 ms steps, and -2 when it ended or never existed.
            for (i = 10; i > 0; i--) {
                try {
                    if (workerThread.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        i = -1;
                    }
                } catch (NullPointerException e) {
                    i = -1;
                }
            }

            // Interrupting a worker that is still alive lets it leave a sleep or wait before the
            // link goes away.
            if (i == 0 && workerThread != null) workerThread.interrupt();

            // The handler is detached first, then the link closed and connected cleared, so a
            // later connect on this instance is accepted.
            bluetooth.removeDataListener(dataHandler);
            bluetooth.close();

            connected = false;
            // sneakyThrow lets a checked RfidException from stopInventory leave this method
            // although disconnect declares no exception.
            if (stopFailure != null)
                throw sneakyThrow(stopFailure);
        }

        // Same stop and bounded wait as the TAG_TYPE_5 branch, ending in NullPointerException
        // because this branch holds no link to close.
        if (state == TagType.TAG_TYPE_7) {
            stopInventory();
            int i;
            for (i = 10; i > 0; i--) {
                try {
                    if (workerThread.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        i = -1;
                    }
                } catch (NullPointerException e) {
                    i = -1;
                }
            }

            if (i == 0 && workerThread != null) workerThread.interrupt();

            // No link object is held for this connection type
            throw new NullPointerException();
        }

        // Same stop and bounded wait as the other branches; the log line marks when the wait is
        // over, before the NullPointerException.
        if (state == TagType.TAG_TYPE_6) {
            stopInventory();
            int i;
            for (i = 10; i > 0; i--) {
                try {
                    if (workerThread.isAlive()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }
                    } else {
                        i = -1;
                    }
                } catch (NullPointerException e) {
                    i = -1;
                }
            }

            Log.d(RfidReader.class.getSimpleName(), "Dopo il loop");

            if (i == 0 && workerThread != null) workerThread.interrupt();

            // No link object is held for this connection type
            throw new NullPointerException();
        }

    }

    /**
     * Sends command 20 with a one-byte option mask and splits the fixed-layout reply: bytes 0-2 go
     * to data, bytes 3-5 to extra, and when readData is set, byte 8 gives the length of the buffer
     * that starts at byte 9. Bytes 6 and 7 are not copied.
     */
    protected CommandResult readTagInfo(String source, TagReading tag, boolean readData,
                                        boolean readTagType) throws RfidException {

        try {
            byte[] buffer;
            int size = 0;
            int offset = 0;
            buffer = new byte[1];
            // Bit 0x01 asks for the data block and widens the expected reply from 8 to 21 bytes;
            // bit 0x02 adds the tag type. Example: readData and readTagType together give option
            // 0x03 with response length 21.
            if (readData) {
                buffer[0] = 0x01;
                size = 21;
            } else {
                size = 8;
            }

            if (readTagType) {
                buffer[0] |= 0x02;
            }

            byte[] b = transmit(source, tag,
                    (byte) 20,
                    (short) buffer.length, buffer, (short) size);

            CommandResult r = new CommandResult();
            // The destination arrays have four slots but three bytes are copied into each, so
            // index 3 stays zero.
            byte[] data = new byte[4];
            for (int i = 0; i < 3; i++) {
                data[i] = b[i];
            }

            byte[] extra = new byte[4];
            for (int i = 0; i < 3; i++) {
                extra[i] = b[i + 3];
            }

            offset += 8;

            byte[] buff = null;
            if (readData) {
                // With readData, b[8] holds the count of data bytes and the data follows; for
                // example b[8] = 4 copies b[9] through b[12].
                byte len = b[offset];
                offset++;
                buff = new byte[len];
                for (int i = 0; i < len; i++) {
                    buff[i] = b[i + offset];
                }
            }


            r.setData(data);
            r.setExtra(extra);
            r.setBuffer(readData ? buff : null);
            return r;

        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }

    }

    /**
     * Starts an inventory using the given flags. It returns false without sending anything
     * when an inventory is already running or the flag combination is refused. With sessionIsS0
     * set, it returns after starting the worker thread. Otherwise it parses the reply immediately
     * and notifies listeners.
     */
    protected synchronized boolean startInventory(String readerId, byte[] tagMask,
                                     short tagMaskBitLength, short readZone,
                                     short flags) throws RfidException {

        // By default, we refuse a new search.
        synchronized (stateLock) {
            // Only one inventory may run at a time; a call while listening returns false without
            // touching the link.
            if (listening)
                return false;
        }

        ArrayList<Tag> q = new ArrayList<Tag>();

        FrameBuilder fb = new FrameBuilder();
        // The sequence from beginFrame identifies the immediate reply and, for a background run,
        // every later record of the inventory.
        short sequence = fb.beginFrame();

        // *** Validation
        if (!PersistenceFlags.getInstance().hasPersistFlag(PersistMode.WP_1170E13.getCode() | PersistMode.WP_1170X05.getCode()))
            flags &= ~persistenceFlagsMask;

        // Each flag is a single-bit test on what remains after the persistence bits were cleared
        // above. bit128 and the bits from 0x200 up are not interpreted here; they reach the reader
        // unchanged in record 103.
        boolean clearBuffer = (flags & bit1) == bit1;
        boolean sessionIsS0 = (flags & bit2) == bit2;
        boolean targetIsB = (flags & bit4) == bit4;
        boolean fastSwitch = (flags & bit8) == bit8;
        boolean resetCurrentCycle = (flags & bit16) == bit16;
        boolean detectLatch = (flags & bit32) == bit32;
        boolean readTID = (flags & bit64) == bit64;
        boolean readPhase = (flags & bit256) == bit256;

        // Only consistent combinations are sent: fastSwitch and targetIsB each need sessionIsS0,
        // and detectLatch needs both. Example: 0x0004 (targetIsB alone) is refused, 0x0006 is
        // accepted, and 0x0024 is refused because sessionIsS0 is missing.
        if (fastSwitch && !sessionIsS0)
            return false;

        if (targetIsB && !sessionIsS0)
            return false;

        if (detectLatch && (!targetIsB || !sessionIsS0))
            return false;


        // Register this request.
        dataHandler.setSequence(sequence);

        // *** Format
        short dataSize = 0;
        // Frame layout: header, reader id (251), mask bit length (80), mask bytes (17), read zone
        // (78) and flags (103). Each append returns its byte count, so dataSize ends as the full
        // frame length.
        dataSize += 10; // Header size

        dataSize += fb.appendHeader((short) 19);
        dataSize += fb.appendString((short) 251, readerId);
        dataSize += fb.appendShort((short) 80, tagMaskBitLength);
        dataSize += fb.appendBytes((short) 17, tagMask);
        dataSize += fb.appendShort((short) 78, readZone);
        dataSize += fb.appendShort((short) 103, flags);
        fb.setLength(dataSize);


        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[140]");

        // Consumes the reader's first reply to this command; takePacket has already checked its
        // frame header and command record, so parsing starts at the first data record.
        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 19);
        if (rp == null)
            throw new RfidException("@ CommERR[141]");

        // After the validation above, targetIsB implies sessionIsS0, so this branch runs exactly
        // when sessionIsS0 is set. The first reply is then dropped and InventoryLoop reads the
        // records that follow under the same sequence.
        if (targetIsB || sessionIsS0) {
            workerThread = new Thread(new InventoryLoop(this, getSource(readerId),
                    sequence, sessionIsS0, clearBuffer, resetCurrentCycle, fastSwitch,
                    readTID, readPhase));
            workerThread.setName("ThreadInventoryListener");
            // Set before the worker starts, which clears it when the reader reports the end.
            synchronized (stateLock) {
                listening = true;
            }
            workerThread.start();
            return true;
        }

        try {
            // Without a background run, the whole reply is parsed at once, and each tag is stamped
            // with the current time, BANK_5 and ZONE_1 whatever bank the reply named.
            ArrayList<TagReading> buf = rp.readTagList(
                    getSource(readerId), fastSwitch, clearBuffer,
                    resetCurrentCycle, readTID, readPhase);
            int size = buf.size();
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    // remove(0) on each pass takes the tags in reply order; size was fixed before
                    // the loop, so the list ends empty.
                    TagReading t = buf.remove(0);
                    Tag tag = new Tag(t.getData(), readerId, t.getLength(),
                            MemoryBank.BANK_5, Zone.ZONE_1,
                            Calendar.getInstance().getTime(),
                            t.getSequence(), t.getExtraData(), t.getReadPoint());
                    q.add(tag);
                }
            }
        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }

        // All tags of the reply go to listeners in one event; a reply without tags produces no
        // notification.
        TagEvent e = q.isEmpty() ? null : new TagEvent(q);
        notifyTagReport(e);
        q.clear();

        return true;
    }

    /**
     * Event codes carried in record type 14 during a background inventory; decodeEvent maps them
     * with fromCode, and EVT_TYPE_UNDEF stands for no event.
     */
    public enum EventType {
        EVT_TYPE_NOP(0x0000000),
        EVT_TYPE_START_ANTICOLLISION(0x0000006),
        EVT_TYPE_STOP_ANTICOLLISION(0x0000007),
        EVT_TYPE_TRIGGER_BUTTON_PRESSED(0x0000008),
        EVT_TYPE_TRIGGER_BUTTON_RELEASED(0x0000009),
        EVT_TYPE_UNDEF(0x0FBFBFB);
        /**
         * Filled once in the static block; fromCode returns null for any code not listed, which
         * decodeEvent turns into EVT_TYPE_UNDEF.
         */
        private static final Map<Integer, EventType> codeMap = new HashMap<Integer, EventType>();

        static {
            for (EventType t : EventType.values()) {
                codeMap.put(t.getCode(), t);
            }
        }

        private int code;

        EventType(int code) {
            this.code = code;

        }

        public static EventType fromCode(int code) {
            return codeMap.get(code);
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Outcome of one readResponse call: a tag, or an event when the tag is null, plus whether the
     * reader's closing status was read. event stays EVT_TYPE_UNDEF unless decodeEvent found one.
     */
    private class PollResult {
        private TagReading tag;
        private boolean complete;
        private EventType event = EventType.EVT_TYPE_UNDEF;

        public PollResult(TagReading t, boolean complete) {
            this.tag = t;
            this.complete = complete;
        }

        public boolean isComplete() {
            return complete;
        }

        public EventType getEvent() {
            return event;
        }

        public void setEvent(EventType event) {
            this.event = event;
        }

        public TagReading getTag() {
            return tag;
        }
    }

    /**
     * Sends command 124 with no arguments and returns the string record of type 92, accepting at
     * most 200 bytes including the terminator, provided the status record after it reports
     * success.
     */
    public String getReaderInfo() throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();
        short dataSize = 10;

        dataSize += fb.appendHeader((short) 124);
        fb.setLength(dataSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[57]");

        ResponseParser rp = dataHandler.pollPacket(sequence,
                (short) 124);
        if (rp == null)
            throw new RfidException("@ CommERR[58]");

        String data;
        String status;

        try {
            // A missing string record surfaces as an exception carrying the status text read in
            // its place.
            data = rp.readString((short) 92, 200);
            status = rp.readStatus();
        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }

        if (!status.equals("Status_OK"))
            throw new RfidException(status);

        return data;
    }

    /**
     * Sends command 158 and splits the string record of type 118 at spaces; the first two tokens
     * become the VersionInfo and any further tokens are ignored. A one-word string is rejected
     * with CommERR[61].
     */
    public VersionInfo getReaderVersion() throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();
        short dataSize = 10;

        dataSize += fb.appendHeader((short) 158);
        fb.setLength(dataSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[59]");

        ResponseParser rp = dataHandler.pollPacket(sequence,
                (short) 158);
        if (rp == null)
            throw new RfidException("@ CommERR[60]");

        VersionInfo vi;
        String status;

        try {
            String data = rp.readString((short) 118, 256);
            status = rp.readStatus();
            // split(" ") treats each space separately, so two spaces in a row yield an empty token
            // in the second place.
            String[] tokens = data.split(" ");
            if (tokens.length < 2)
                throw new RfidException("@ CommERR[61]");

            vi = new VersionInfo(tokens[0], tokens[1]);
        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }

        if (!status.equals("Status_OK"))
            throw new RfidException(status);

        return vi;
    }


    /**
     * Runs on the worker thread until the reader reports the end of the inventory, notifying
     * listeners of each tag or event it reads.
     */
    private class InventoryLoop implements Runnable {
        private boolean readTID;
        private boolean readPhase;
        private boolean sessionIsS0;
        private boolean clearBuffer;
        private boolean resetCycle;
        private boolean fastSwitch;
        private short seq;
        private ReaderChannel source;
        private RfidReader parent;
        /**
         * Starts at Date(0) and is not reassigned, so validateTime compares each timestamp with
         * the epoch start.
         */
        private Date lastTime = new Date(0);

        public InventoryLoop(RfidReader parent, ReaderChannel source,
                             short seq, boolean sessionIsS0, boolean clearBuffer,
                             boolean resetCycle, boolean fastSwitch,
                             boolean readTID, boolean readPhase) {
            this.parent = parent;
            this.seq = seq;
            this.source = source;
            this.readPhase = readPhase;
            this.resetCycle = resetCycle;
            this.sessionIsS0 = sessionIsS0;
            this.fastSwitch = fastSwitch;
            this.clearBuffer = clearBuffer;
            this.readTID = readTID;
        }

        /**
         * A missing timestamp becomes lastTime and a timestamp equal to lastTime is replaced by
         * the current time; any other date passes through. Example: a reading dated Date(0) is
         * reported with the time it was processed.
         */
        private Date validateTime(Date got) {

            if (got == null)
                return lastTime;

            if (got.equals(lastTime))
                return Calendar.getInstance().getTime();
            else
                return got;
        }

        @Override
        public void run() {
            // One list is reused for every report and cleared after each notification.
            ArrayList<Tag> q = new ArrayList<Tag>();
            boolean keep = true;
            try {
                while (keep) {
                    // sessionIsS0 runs assemble results record by record through readResponse;
                    // other runs wait for whole packets on seq with command id 19 and parse them
                    // with readTagEvents.
                    if (sessionIsS0) {
                        PollResult poll;
                        TagReading t;
                        try {
                            // readResponse blocks until a tag, an event or the closing status is
                            // complete. Any exception skips the round without touching keep, so
                            // the loop ends only through a completed status or an exception
                            // outside this try.
                            poll = dataHandler.readResponse(
                                    source, clearBuffer, resetCycle,
                                    fastSwitch, readTID, readPhase);
                            t = poll.getTag();
                        } catch (Exception e) {
                            continue;
                        }

                        // isComplete is true once the status record was read; the result of this
                        // round is still delivered before the loop condition stops the run.
                        keep &= !poll.isComplete();

                        // Tags are reported under the channel's session id with the date checked
                        // by validateTime; a failed Tag construction drops only this reading.
                        if (t != null) {
                            try {
                                Tag tg = new Tag(t.getData(), source.getSessionId(), t.getLength(), MemoryBank.BANK_5, Zone.ZONE_1,
                                        validateTime(t.getDate()), t.getSequence(),
                                        t.getExtraData(), t.getTidData(), t.getUserData(),
                                        t.getReadPoint());

                                q.add(tg);
                            } catch (RfidException e) {
                            }
                        } else {
                            // A null tag with an undefined event carries nothing to report, so the
                            // round ends without a notification.
                            EventType etype = poll.getEvent();
                            if (etype == EventType.EVT_TYPE_UNDEF) {
                                continue;
                            } else {
                                // An event goes to listeners as a one-byte Tag built with the
                                // event code as its last argument.
                                Tag tag = new Tag(
                                        new byte[]{(byte) 0},
                                        "WPERS1170E13", (short) 0, Zone.ZONE_1,
                                        etype.getCode());
                                q.add(tag);
                            }
                        }

                        // notifyTagReport drops a null event, so a round without content notifies
                        // nobody.
                        TagEvent e = q.size() == 0 ? null : new TagEvent(q);
                        parent.notifyTagReport(e);
                        q.clear();

                    } else {
                        // pollPacket waits about ten seconds; a null result only starts the next
                        // wait.
                        ResponseParser rp = dataHandler.pollPacket(
                                seq,
                                (short) 19);

                        if (rp == null)
                            continue;

                        try {

                            // readTagEvents reads every tag in the packet and reports complete
                            // once a Status_OK record is seen; a parse error leaves keep unchanged
                            // and polling goes on.
                            ReadResult response = rp.readTagEvents(source,
                                    clearBuffer, resetCycle);

                            keep &= !response.isComplete();

                            ArrayList<TagReading> buf = response.getTags();

                            int size = buf.size();
                            if (size > 0) {
                                for (int i = 0; i < size; i++) {
                                    // A tag whose Tag construction fails is skipped; the rest of
                                    // the packet is still reported.
                                    TagReading t = buf.remove(0);
                                    try {
                                        Tag tg = new Tag(t.getData(), source.getSessionId(),
                                                t.getLength(), MemoryBank.BANK_5,
                                                Zone.ZONE_1, validateTime(t.getDate()),
                                                t.getSequence(), t.getExtraData(), t.getReadPoint());
                                        q.add(tg);
                                    } catch (RfidException e) {
                                        continue;
                                    }
                                }
                            }

                        } catch (RfidException e) {
                        }

                        TagEvent e = q.size() == 0 ? null : new TagEvent(q);
                        parent.notifyTagReport(e);
                        q.clear();
                    }
                }
            } catch (Exception e) {
                // Any failure that escapes the inner handlers ends the loop and is only logged;
                // the finally block still clears listening.
                Log.d(getClass().getSimpleName(), e.toString());
            } finally {
                // Clearing listening is the signal stopInventory waits for, and it lets
                // startInventory accept a new search, also after a failure in the loop.
                synchronized (stateLock) {
                    parent.listening = false;
                }
            }
        }
    }

    /**
     * Tags parsed from one packet by readTagEvents and whether that packet ended with a success
     * status.
     */
    private class ReadResult {
        private ArrayList<TagReading> tags;
        private boolean complete;

        public ReadResult(ArrayList<TagReading> tags, boolean complete) {
            this.tags = tags;
            this.complete = complete;
        }

        public boolean isComplete() {
            return complete;
        }

        public ArrayList<TagReading> getTags() {
            return tags;
        }
    }

    /**
     * Maps the four fixed names to the channel array by exact comparison; any other name throws
     * Invalid Source Name, and a null id throws NullPointerException.
     */
    public ReaderChannel getSource(String id) throws RfidException {

        if (id.equals("Source_0"))
            return sources[0];
        if (id.equals("Source_1"))
            return sources[1];
        if (id.equals("Source_2"))
            return sources[2];
        if (id.equals("Source_3"))
            return sources[3];

        throw new RfidException("@ Invalid Source Name");
    }

    /**
     * The four channels are created once here, before connect, so getSource works without a link.
     */
    public RfidReader() {
        sources = new ReaderChannel[4];
        sources[0] = new ReaderChannel(this, "Source_0");
        sources[1] = new ReaderChannel(this, "Source_1");
        sources[2] = new ReaderChannel(this, "Source_2");
        sources[3] = new ReaderChannel(this, "Source_3");
    }

    /**
     * Interrompe la funzione di inventario in corso inviando il comando di
     * abort al lettore.
     */
    public void stopInventory() {
        try {
            synchronized (stateLock) {
                // ABORT is sent only while an inventory runs; with none running, the method
                // returns after the checks below without writing to the link.
                if (listening) {

                    FrameBuilder fb = new FrameBuilder();
                    // setCommand replaces the frame with the single code byte, without header or
                    // sequence.
                    fb.setCommand(CommandCode.ABORT);

                    if (!dataHandler.sendFrame(fb)) {
                        throw new RfidException("Cannot send abort!");
                    }
                }
            }

            boolean wait;
            synchronized (stateLock) {
                wait = listening;
            }

            // retry records whether the fallback below has run; start marks the beginning of the
            // wait.
            int retry = 0;
            long start = System.currentTimeMillis();

            while (wait) {
                // If the worker is still running after 10 seconds, eight fixed bytes are fed once
                // into the receive path matching the link type, as though the reader had sent
                // them, giving the worker's parser one more record to act on.
                if (retry == 0 && (System.currentTimeMillis() - start) > 10000) {
                    retry = 1;
                    byte[] data = {
                            (byte) 0, (byte) 0, (byte) 0, (byte) 8, (byte) 0,
                            (byte) 2, (byte) 0, (byte) 0
                    };

                    if (state.equals(TagType.TAG_TYPE_5))
                        dataHandler.onBluetoothData(new DataChunk(this, data));

                    if (state.equals(TagType.TAG_TYPE_6))
                        dataHandler.onNetworkData(new NetworkChunk(this, data));

                    if (state.equals(TagType.TAG_TYPE_7))
                        dataHandler.onUsbData(new UsbChunk(this, data));

                    if (state.equals(TagType.TAG_TYPE_1))
                        dataHandler.onSerialData(new SerialChunk(this, data));

                }
                // Polls listening every millisecond; the loop exits only when the worker clears
                // it, with no time limit after the fallback.
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                }
                synchronized (stateLock) {
                    wait = listening;
                }
            }

            // When the fallback ran, the stop is reported as a timeout even though the worker has
            // ended.
            if (retry != 0)
                throw new RfidException("Communication error: timeout.");
        } catch (Throwable t) {
            // sneakyThrow rethrows the checked RfidException without a throws clause, so callers
            // see the original exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs a one-shot inventory with command 19 and returns the tags of the immediate reply, or
     * null when it lists none. miscParams is filtered by readerFlagsMask before sending, and the
     * bits tested here choose which optional records readTagList expects after each tag.
     */
    protected TagReading[] readTags(String source, byte[] mask, short maskBits,
                                    short zone, short miscParams) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        boolean getDate = (miscParams & bit1) == bit1;
        boolean isRSSIRaw = (miscParams & bit8) == bit8;
        boolean readTID = (miscParams & bit16) == bit16;
        boolean readRSSI = (miscParams & bit64) == bit64;
        boolean readPhase = (miscParams & bit256) == bit256;
        int sentFlags = miscParams & readerFlagsMask;

        if (!PersistenceFlags.getInstance().hasPersistFlag(PersistMode.WP_1170E13.getCode() | PersistMode.WP_1170X05.getCode()))
            sentFlags &= ~persistenceFlagsMask;

        short sequence = fb.beginFrame();

        // Same frame layout as startInventory, with the filtered flags in record 103.
        short size = 0;
        size += 10; // Header size
        size += fb.appendHeader((short) 19);
        size += fb.appendString((short) 251, source);
        size += fb.appendShort((short) 80, maskBits);
        size += fb.appendBytes((short) 17, mask);
        size += fb.appendShort((short) 78, zone);
        size += fb.appendShort((short) 103, (short) sentFlags);
        fb.setLength(size);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[136]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 19);
        if (rp == null)
            throw new RfidException("@ CommERR[137]");

        // tags stays null, not an empty array, when the reply holds no tags, so callers must
        // handle null.
        TagReading[] tags = null;
        try {
            ArrayList<TagReading> buf = rp.readTagList(
                    getSource(source),
                    isRSSIRaw, getDate, readTID, readRSSI, readPhase);
            int count = buf.size();
            if (count > 0) {
                tags = new TagReading[count];

                for (int i = 0; i < count; i++) {
                    tags[i] = buf.remove(0);
                }
            }
        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }

        return tags;
    }

    /**
     * Reads length bytes from a memory bank of the tag picked by mask, starting at offset, with
     * command 150; the reply's data record (77) may hold at most length bytes.
     */
    protected byte[] readBlock(String source, TagReading mask, short bank,
                               short offset, short length) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 150);
        availSize += fb.appendString((short) 251, source);
        availSize += fb.appendShort((short) 15, mask.getLength());
        availSize += fb.appendBytes((short) 17, mask.getData());
        availSize += fb.appendShort((short) 113, bank);
        availSize += fb.appendShort((short) 78, offset);
        availSize += fb.appendShort((short) 80, length);
        fb.setLength(availSize);


        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[186]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 150);
        if (rp == null)
            throw new RfidException("@ CommERR[187]");

        byte[] data;
        String status;

        try {

            // A data record longer than length, or a status record in its place, raises an
            // exception carrying the status text.
            data = rp.readBytes((short) 77, length);
            status = rp.readStatus();

        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }
        if (!status.equals("Status_OK"))
            throw new RfidException(status);

        return data;
    }

    /**
     * Same as readBlock plus an int field (code 115) holding bytesAvailable.
     */
    protected byte[] readBlockAt(String source, TagReading mask, short bank,
                                 short offset, short length, int bytesAvailable) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 150);
        availSize += fb.appendString((short) 251, source);
        availSize += fb.appendShort((short) 15, mask.getLength());
        availSize += fb.appendBytes((short) 17, mask.getData());
        availSize += fb.appendShort((short) 113, bank);
        availSize += fb.appendShort((short) 78, offset);
        availSize += fb.appendShort((short) 80, length);
        // The extra int record is the only difference from readBlock; the reply is read the same
        // way.
        availSize += fb.appendInt((short) 115, bytesAvailable);
        fb.setLength(availSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[188]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 150);
        if (rp == null)
            throw new RfidException("@ CommERR[189]");

        byte[] data;
        String status;

        try {

            data = rp.readBytes((short) 77, length);
            status = rp.readStatus();

        } catch (RfidException e) {
            throw new RfidException(e.toString());
        }
        if (!status.equals("Status_OK"))
            throw new RfidException(status);

        return data;
    }

    /**
     * Sends command 100 with mW as a four-byte record of type 150. The reply carries only a
     * status, and any text but Status_OK, such as the one for code 183, is thrown.
     */
    public void setPower(int mW) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 100);
        availSize += fb.appendInt((short) 150, mW);
        fb.setLength(availSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[88]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 100);
        if (rp == null)
            throw new RfidException("@ CommERR[89]");

        String response = rp.readStatus();
        if (!response.equals("Status_OK"))
            throw new RfidException(response);
    }

    /**
     * Sets one numeric parameter of a source with command 138; parameter and value travel as int
     * records 106 and 107, and only a status comes back.
     */
    protected void setSourceParameters(String source, int parameter, int value) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 138);
        availSize += fb.appendString((short) 251, source);
        availSize += fb.appendInt((short) 106, parameter);
        availSize += fb.appendInt((short) 107, value);
        fb.setLength(availSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[162]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 138);
        if (rp == null)
            throw new RfidException("@ CommERR[163]");

        String status = rp.readStatus();
        if (!status.equals("Status_OK"))
            throw new RfidException(status);
    }

    /**
     * Writes data to a memory bank of the tag picked by mask with command 151. length is sent as
     * given next to the data record; the two are not compared here.
     */
    protected void writeBlock(String source, TagReading mask, short bank,
                              short offset, short length, byte[] data) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 151);
        availSize += fb.appendString((short) 251, source);
        availSize += fb.appendShort((short) 15, mask.getLength());
        availSize += fb.appendBytes((short) 17, mask.getData());
        availSize += fb.appendShort((short) 113, bank);
        availSize += fb.appendShort((short) 78, offset);
        availSize += fb.appendShort((short) 80, length);
        availSize += fb.appendBytes((short) 77, data);
        fb.setLength(availSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[194]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 151);
        if (rp == null)
            throw new RfidException("@ CommERR[195]");

        String status = rp.readStatus();
        if (!status.equals("Status_OK"))
            throw new RfidException(status);
    }

    /**
     * Same as writeBlock plus an int field (code 115) holding bytesAvailable.
     */
    protected void writeBlockAt(String source, TagReading mask, short bank,
                                short offset, short length, byte[] data, int bytesAvailable) throws RfidException {

        FrameBuilder fb = new FrameBuilder();
        short sequence = fb.beginFrame();

        short availSize = 0;
        availSize += 10; // Header size
        availSize += fb.appendHeader((short) 151);
        availSize += fb.appendString((short) 251, source);
        availSize += fb.appendShort((short) 15, mask.getLength());
        availSize += fb.appendBytes((short) 17, mask.getData());
        availSize += fb.appendShort((short) 113, bank);
        availSize += fb.appendShort((short) 78, offset);
        availSize += fb.appendShort((short) 80, length);
        availSize += fb.appendBytes((short) 77, data);
        // Appended after the data record, as readBlockAt appends it after the length record.
        availSize += fb.appendInt((short) 115, bytesAvailable);
        fb.setLength(availSize);

        // *** Dispatch
        if (!dataHandler.sendFrame(fb))
            throw new RfidException("@ CommERR[196]");

        ResponseParser rp = dataHandler.pollPacket(sequence, (short) 151);
        if (rp == null)
            throw new RfidException("@ CommERR[197]");

        String status = rp.readStatus();
        if (!status.equals("Status_OK"))
            throw new RfidException(status);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at the call sites, so no throws clause is needed, and
        // the cast is erased at run time, so the original throwable is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Cursor over one received packet. Each record read here has the layout FrameBuilder writes:
     * two skipped bytes, a two-byte length that counts the six header bytes, a two-byte type, then
     * the value. On a wrong length or type a reader rewinds to the record start and throws the
     * text readStatus decodes from that same position.
     */
    private class ResponseParser {
        private ByteBuffer buf;

        public ResponseParser(byte[] buf) {
            this.buf = ByteBuffer.wrap(buf);
        }

        /**
         * Checks that the next record is the command record written by appendHeader: length field
         * 8 (2 after subtracting 6), type 1 and value id. It does not rewind on failure, so the
         * cursor may stop inside the record.
         */
        private boolean matchHeader(short id) {
            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                return false;
            }

            try {

                short length = (short) (buf.getShort() - 6);
                // Length
                if (length != 2)
                    return false;

                short type = buf.getShort();
                if (type != 0x0001)
                    return false;

                short param = buf.getShort();
                if (param != id)
                    return false;
            } catch (BufferUnderflowException e) {
                return false;
            }

            return true;
        }

        /**
         * Consumes the ten-byte frame header: kind 1, sequence id, the constant 0x5358 and the
         * length short. On any mismatch, or fewer than ten bytes after the cursor, the position is
         * restored and false returned.
         */
        private boolean checkHeader(short id) {
            int p = buf.position();

            if (buf.capacity() - p < 10)
                return false;

            try {
                short kind = buf.getShort();
                short seq = buf.getShort();
                int code = buf.getInt();

                if (kind != 1)
                    throw new BufferUnderflowException();

                if (seq != id)
                    throw new BufferUnderflowException();

                if (code != 0x5358)
                    throw new BufferUnderflowException();

                buf.getShort();

            } catch (BufferUnderflowException e) {
                buf.position(p);
                return false;
            }

            return true;
        }

        private int capacity() {
            return buf.capacity();
        }

        /**
         * Reads a status record (type 2) and turns its two-byte code into a message, with
         * Status_OK as the one success text. Problems come back as AVP_ERROR or Internal Error
         * strings rather than exceptions, so callers compare the result with Status_OK; codes not
         * listed map to Generic Error.
         */
        private String readStatus() {

            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                return "@ AVP_ERROR[101]";
            }

            try {
                @SuppressWarnings("unused")
                short length = buf.getShort();
            } catch (BufferUnderflowException e) {
                return "@ AVP_ERROR[102]";
            }

            short type;
            try {
                type = buf.getShort();
            } catch (BufferUnderflowException e) {
                return "@ AVP_ERROR[103]";
            }

            if (type != 2)
                return "@ Internal Error!";

            short code;

            try {
                code = buf.getShort();
            } catch (BufferUnderflowException e) {
                return "@ AVP_ERROR[104]";
            }


            switch (code) {
                case 0:
                    return "Status_OK";
                case 100:
                    return "@ Channel Name exist";
                case 101:
                    return "@ Channel address already in use";
                case 102:
                    return "@ Unknown Error";
                case 103:
                    return "@ Bad Channel";
                case 104:
                    return "@ Invalid Source Name";
                case 105:
                    return "@ Invalid Channel Name";
                case 106:
                    return "@ To many Channels";
                case 107:
                    return "@ To many Sources";
                case 109:
                    return "@ Source not in Channel";
                case 110:
                    return "@ Bad timer value";
                case 111:
                    return "@ Trigger name exist";
                case 112:
                    return "@ To many Triggers";
                case 113:
                    return "@ Bad Trigger";
                case 114:
                    return "@ Bad Address";
                case 115:
                    return "@ Invalid Protocol";
                case 116:
                    return "@ Bad Port Address";
                case 117:
                    return "@ Can't connect to server";
                case 118:
                    return "@ Invalid Trigger Name";
                case 119:
                    return "@ Invalid Time";
                case 120:
                    return "@ Source not found";
                case 121:
                    return "@ Trigger not found";
                case 122:
                    return "@ Channel not found";
                case 123:
                    return "@ Bad ReadPoint";
                case 124:
                    return "@ Channel busy";
                case 125:
                    return "@ Trigger busy";
                case 126:
                    return "@ Internal Filesystem error";
                case 127:
                    return "@ Invalid Command";
                case 128:
                    return "@ Bad Parameter's value";
                case 129:
                    return "@ Notify Server not ready";
                case 183:
                    return "@ Power value out of range";
                case 200:
                    return "@ Invalid parameter";
                case 201:
                    return "@ Logical Source disabled";
                case 202:
                    return "@ Tag not present";
                case 203:
                    return "@ Error writing in Tag";
                case 204:
                    return "@ Error Reading Tag";
                case 205:
                    return "@ Bad Tag's address";
                case 206:
                    return "@ Invalid function";
                case 207:
                    return "@ Select/Unselect error";
                case 209:
                    return "@ Tag Locked";
                case 210:
                    return "@ Unsupported";
                case 211:
                    return "@ Power Error";
                case 212:
                    return "@ Non Specific Error";
                case 213:
                    return "@ Kill Tag Error";
                case 214:
                    return "@ Channels Fulls";
                case 215:
                    return "@ Error Matching ReadPoint";
                default:
                    return "@ Generic Error";
            }
        }

        /**
         * Reads a byte record of type cmd whose value is at most free bytes; tag ids (type 17) are
         * exempt from the limit because their size comes from the reply. Example: a record with
         * length field 10 holds four bytes and passes with free 4 but not with free 3.
         */
        private byte[] readBytes(short cmd, int free) throws RfidException {

            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[105]");
            }

            short length;
            try {
                length = (short) (buf.getShort() - 6);
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[106]");
            }

            short id;
            try {
                id = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[107]");
            }
            // After the rewind, readStatus decodes the same record, and its text becomes the
            // exception message, which is how a status sent in place of data reaches the caller.
            if (id != cmd) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            if (cmd != 17 && length > free) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            byte[] b;

            try {
                b = new byte[length];
                buf.get(b, 0, length);
            } catch (BufferUnderflowException e) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            return b;
        }

        /**
         * Reads an eight-byte record of two ints, seconds and microseconds, and returns
         * milliseconds. Example: 10 seconds and 250000 microseconds give 10 * 1000 + 250 = 10250.
         */
        private long readTimestamp(short cmd) throws RfidException {
            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[111]");
            }

            short length;
            try {
                length = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[112]");
            }
            length -= 6;
            if (length != 8) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            short id;
            try {
                id = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[113]");
            }
            if (id != cmd) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            int epoch;
            int usec;
            long esec;

            try {
                epoch = buf.getInt();
                usec = buf.getInt();

                // The long cast keeps seconds times 1000 from overflowing int once the second
                // count passes 2147483.
                esec = epoch * (long) 1000;
                usec = usec / 1000;
            } catch (BufferUnderflowException e) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            return esec + usec;
        }

        /**
         * Parses a whole inventory reply in one pass. States 0 to 5 read session id, antenna name,
         * timestamp, memory bank, id length and id bytes; state 7 reads a raw id without those;
         * states 8 to 12 read read point, RSSI length, RSSI bytes, TID and phase as the flags
         * select. A record that fails in state 0 or 7 is read as the status, which ends the parse
         * and must be Status_OK.
         */
        private ArrayList<TagReading> readTagList(ReaderChannel id, boolean readRSSI,
                                                  boolean getDate, boolean isRSSIRaw, boolean readTID,
                                                  boolean readPhase) throws RfidException {

            MemoryBank mb = MemoryBank.BANK_6;

            byte[] tag = {0x00, 0x00};
            byte[] data = {0x00, 0x00};
            byte[] tid = {0x00, 0x00, 0x00, 0x00};

            ArrayList<TagReading> c = new ArrayList<TagReading>();
            // Stays CommERR[25] if the buffer ends without a status record, so a reply cut short
            // is reported as an error.
            String status = "@ CommERR[25]";
            String source = "";
            Date date = null;

            // readRSSI selects the raw-id form of state 7, whose tags are all attributed to Ant0
            // and BANK_5.
            int state = readRSSI ? 7 : 0;

            short tagLength = 12;
            short rssiLength = 4;
            short readPoint = 0;
            int pos = 0;

            while (buf.position() < buf.capacity()) {
                switch (state) {
                    case 0:
                        try {
                            pos = buf.position();

                            // A record that is not this channel's session id string marks the end
                            // of the tag list: the cursor returns to its start and state 6 reads
                            // it as the status.
                            if (!readString((short) 251, 256).equals(id.getSessionId()))
                                throw new RfidException("@ CommERR[26]");

                            state = 1;
                        } catch (RfidException e) {
                            buf.position(pos);
                            state = 6;
                        }
                        break;

                    case 1:
                        try {
                            // Antenna names may take at most 5 bytes including the terminator, as
                            // Ant0 does.
                            source = readString((short) 34, 5);
                            state = 2;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[27]");
                        }
                        break;

                    case 2:
                        try {
                            long m = readTimestamp((short) 16);
                            date = new Date(m);

                            state = 3;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[28]");
                        }

                        break;
                    case 3:
                        try {
                            short bank = readShort((short) 18);
                            // Reader bank numbers 0 to 5 map to MemoryBank constants out of order
                            // (1 to BANK_3, 5 to BANK_2); an unknown number keeps the previous
                            // bank, initially BANK_6.
                            switch (bank) {
                                case 0:
                                    mb = MemoryBank.BANK_1;
                                    break;
                                case 1:
                                    mb = MemoryBank.BANK_3;
                                    break;
                                case 2:
                                    mb = MemoryBank.BANK_4;
                                    break;
                                case 3:
                                    mb = MemoryBank.BANK_5;
                                    break;
                                case 4:
                                    mb = MemoryBank.BANK_6;
                                    break;
                                case 5:
                                    mb = MemoryBank.BANK_2;
                                    break;
                                default:
                                    break;
                            }

                            state = 4;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[30]");
                        }
                        break;
                    case 4:
                        try {
                            tagLength = readShort((short) 15);
                            state = 5;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[29]");
                        }
                        break;
                    case 5:
                        try {
                            pos = buf.position();

                            tag = readBytes((short) 17, tagLength);

                            // Optional records must come in the fixed order read point, RSSI
                            // length, RSSI data, TID, phase; the first enabled one is read next,
                            // and with none enabled the tag is complete here.
                            if (getDate)
                                state = 8;
                            else if (isRSSIRaw)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, source, date);
                                c.add(t);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[31]");
                        }
                        break;
                    case 6:
                        // Whatever status is read, the cursor moves to the end, so the loop stops
                        // after it.
                        status = readStatus();
                        buf.position(buf.capacity());
                        break;
                    case 7:
                        try {
                            mb = MemoryBank.BANK_5;
                            source = "Ant0";
                            pos = buf.position();

                            // readRawBytes has no size limit; a failure here ends the raw list and
                            // sends the record to the status state.
                            tag = readRawBytes((short) 17);

                            if (getDate)
                                state = 8;
                            else if (isRSSIRaw)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, "Ant0", date);
                                c.add(t);
                                state = 7;
                            }
                        } catch (RfidException e) {
                            buf.position(pos);
                            state = 6;
                        }
                        break;
                    case 8:
                        try {
                            readPoint = readShort((short) 122);
                            if (isRSSIRaw)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, source, readPoint, null, date);
                                c.add(t);
                                // After each complete tag, the machine returns to its start state:
                                // 7 for raw ids, 0 otherwise.
                                state = readRSSI ? 7 : 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[32]");
                        }
                        break;
                    case 9:
                        try {
                            rssiLength = readShort((short) 80);

                            // With RSSI length 0 and neither TID nor phase requested, the tag ends
                            // here; otherwise state 10 still expects a data record of at most
                            // rssiLength bytes.
                            if (rssiLength == 0 && !readTID && !readPhase) {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, source, readPoint, null, date);
                                c.add(t);

                                state = readRSSI ? 7 : 0;
                            } else {
                                state = 10;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[33]");
                        }
                        break;
                    case 10:
                        try {
                            data = readBytes((short) 77, rssiLength);

                            if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, source, readPoint, data, date);
                                c.add(t);
                                state = readRSSI ? 7 : 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[34]");
                        }
                        break;
                    case 11:
                        try {
                            // The TID record (type 124) may hold at most four bytes and the phase
                            // record (125) two.
                            tid = readBytes(
                                    (short) 124, 4);

                            if (readPhase) {
                                state = 12;
                                break;
                            }
                            TagReading t = new TagReading(tag, mb, (short) tag.length,
                                    id, source, readPoint, data, tid, date);
                            c.add(t);
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[35]");
                        }
                        state = readRSSI ? 7 : 0;
                        break;
                    case 12:
                        try {
                            byte[] phase = readBytes(
                                    (short) 125, 2);
                            TagReading t = new TagReading(tag, mb, (short) tag.length,
                                    id, source, readPoint, data, tid, phase, date);
                            c.add(t);
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[36]");
                        }
                        state = readRSSI ? 7 : 0;
                        break;
                    default:
                        break;
                }
            }

            // A parse that ended without Status_OK throws; otherwise every collected tag is
            // returned.
            if (!status.equals("Status_OK"))
                throw new RfidException(status);

            return c;
        }


        /**
         * Reads a record whose value is exactly one short (length field 8) of type code. A wrong
         * length or type rewinds and throws the status text; truncation inside the record throws
         * an AVP_ERROR text without rewinding.
         */
        private short readShort(short code) throws RfidException {
            int d;
            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[123]");
            }

            short length;
            try {
                length = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[124]");
            }
            length -= 6;

            if (length != 2) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            short type;
            try {
                type = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[125]");
            }

            if (type != code) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            try {
                d = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[126]");
            }

            return (short) d;
        }

        /**
         * Same checks as readShort for a four-byte value (length field 10); decodeEvent uses it
         * for event codes of type 14.
         */
        private int readInt(short type) throws RfidException {

            int pos = buf.position();

            try {
                buf.position(pos + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[117]");
            }

            short length;
            int i;

            try {
                length = (short) (buf.getShort() - 6);
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[118]");
            }

            if (length != 4) {
                buf.position(pos);
                throw new RfidException(readStatus());
            }

            short id;
            try {
                id = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[119]");
            }
            if (id != type) {
                buf.position(pos);
                throw new RfidException(readStatus());
            }

            try {
                i = buf.getInt();
            } catch (BufferUnderflowException e) {
                buf.position(pos);
                throw new RfidException(readStatus());
            }

            return i;
        }

        /**
         * Reads a NUL-terminated string record of type what whose length, terminator included, is
         * at most free. Example: Ant0 has length field 11, so 5 value bytes; four form the string
         * and the fifth, the terminator, is consumed afterwards.
         */
        private String readString(short what, int free) throws RfidException {

            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[127]");
            }

            short length;
            try {
                length = (short) (buf.getShort() - 6);
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[128]");
            }

            short type;
            try {
                type = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[129]");
            }

            if (type != what) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            if (length > free) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            byte[] b;

            try {
                b = new byte[length - 1];
                buf.get(b, 0, length - 1);
            } catch (BufferUnderflowException e) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            // Decoded with the platform default charset.
            String string = new String(b);

            try {
                // Consumes the terminator; a missing one at the end of the buffer is ignored.
                buf.get(b, 0, 1);
            } catch (BufferUnderflowException e) {
            }

            return string;
        }

        /**
         * Like readBytes without a size limit; used for raw tag ids whose size is known only from
         * the record.
         */
        protected byte[] readRawBytes(short code) throws RfidException {
            int p = buf.position();

            try {
                buf.position(p + 2);
            } catch (IllegalArgumentException e) {
                throw new RfidException("@ AVP_ERROR[108]");
            }

            short length;
            try {
                length = (short) (buf.getShort() - 6);
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[109]");
            }

            short id;

            try {
                id = buf.getShort();
            } catch (BufferUnderflowException e) {
                throw new RfidException("@ AVP_ERROR[110]");
            }
            if (id != code) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            byte[] b;

            try {
                b = new byte[length];
                buf.get(b, 0, length);
            } catch (BufferUnderflowException e) {
                buf.position(p);
                throw new RfidException(readStatus());
            }

            return b;
        }

        /**
         * position and seek let DataHandler save and restore the cursor around a tentative read,
         * as decodeEvent and readResponse do.
         */
        private int position() {
            return buf.position();
        }

        private void seek(int pos) {
            buf.position(pos);
        }

        /**
         * Parses one background-inventory packet in the order of readTagList: session id, antenna,
         * timestamp, bank, id length, id bytes, then optional read point and RSSI. It does not
         * throw on a missing or failed status; complete is true only when a Status_OK record was
         * read, which tells InventoryLoop the run is over.
         */
        protected ReadResult readTagEvents(ReaderChannel id, boolean readRSSI,
                                           boolean isRSSIRaw) throws RfidException {

            MemoryBank mb = MemoryBank.BANK_6;

            byte[] tag = {0x00, 0x00};

            ArrayList<TagReading> c = new ArrayList<TagReading>();
            String status = "@ CommERR[43]";
            String source = "";
            Date date = null;

            short tagLength = 12;
            int state = 0;
            short rssiLength = 0;
            short readPoint = 0;
            int pos = 0;

            boolean complete;

            while (buf.position() < buf.capacity()) {
                switch (state) {
                    case 0:
                        try {
                            pos = buf.position();

                            if (!readString((short) 251, 256).equals(id.getSessionId()))
                                throw new RfidException("@ CommERR[11]");

                            state = 1;
                        } catch (RfidException e) {
                            buf.position(pos);
                            state = 6;
                        }

                        break;

                    case 1:
                        try {
                            source = readString((short) 34, 5);
                            state = 2;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[45]");
                        }

                        break;

                    case 2:
                        try {
                            date = new Date(readTimestamp((short) 16));
                            state = 3;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[46]");
                        }

                        break;
                    case 3:
                        try {
                            short bank = readShort((short) 18);
                            switch (bank) {
                                case 0:
                                    mb = MemoryBank.BANK_1;
                                    break;
                                case 1:
                                    mb = MemoryBank.BANK_3;
                                    break;
                                case 2:
                                    mb = MemoryBank.BANK_4;
                                    break;
                                case 3:
                                    mb = MemoryBank.BANK_5;
                                    break;
                                case 4:
                                    mb = MemoryBank.BANK_6;
                                    break;
                                case 5:
                                    mb = MemoryBank.BANK_2;
                                    break;
                                default:
                                    break;
                            }

                            state = 4;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[48]");
                        }

                        break;
                    case 4:
                        try {
                            tagLength = readShort((short) 15);
                            state = 5;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[47]");
                        }

                        break;
                    case 5:
                        try {
                            pos = buf.position();
                            tag = readBytes((short) 17, tagLength);

                            if (readRSSI) {
                                state = 7;
                                break;
                            }
                            if (isRSSIRaw) {
                                state = 9;
                                break;
                            }
                            // With neither option set, the reading carries no date although one
                            // was read in state 2; only state 10 passes the date on.
                            TagReading t = new TagReading(tag, mb, (short) tag.length, id, source);
                            c.add(t);
                            state = 0;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[49]");
                        }
                        break;
                    case 6:
                        status = readStatus();
                        buf.position(buf.capacity());
                        break;
                    case 7:
                        try {
                            readPoint = readShort((short) 122);
                            if (isRSSIRaw) {
                                state = 9;
                                break;
                            }
                            TagReading t = new TagReading(tag, mb, (short) tag.length,
                                    id, source, readPoint);
                            c.add(t);
                            state = 0;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[50]");
                        }

                        break;
                    case 9:
                        try {
                            rssiLength = readShort((short) 80);
                            // A zero RSSI length ends the tag without a data record.
                            if (rssiLength == 0) {
                                TagReading t = new TagReading(tag, mb, (short) tag.length,
                                        id, source, readPoint);
                                c.add(t);
                                state = 0;
                                break;
                            }
                            state = 10;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[51]");
                        }

                        break;
                    case 10:
                        try {
                            byte[] rssi = readBytes((short) 77, rssiLength);
                            TagReading t = new TagReading(tag, mb, (short) tag.length,
                                    id, source, readPoint, rssi, date);
                            c.add(t);
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[52]");
                        }
                        state = 0;
                        break;
                    default:
                        break;
                }
            }

            complete = status.equals("Status_OK");

            return new ReadResult(c, complete);
        }
    }

    /**
     * Receive and send side of the link. Incoming chunks are appended to imported and cut into
     * frames and loose records by parseFrames, which files them in per-sequence queues under lock;
     * takePacket, pollPacket and waitForPacket hand them to command threads and the inventory
     * worker, and sendFrame writes built frames to the stream of the current link type.
     */
    private class DataHandler implements DataListener, EventListener {

        /**
         * Packets waiting to be read, keyed by sequence number; each key maps to a first-in
         * first-out queue of raw buffers.
         */
        private final Hashtable<Short, PacketQueue> queues = new Hashtable<Short, PacketQueue>();
        /**
         * Sequence of the running inventory; records arriving without a frame header are filed
         * under it.
         */
        private short sequence = 0;
        /**
         * Counter for outgoing frames, advanced by nextSequence.
         */
        private short cmdSequence = 0;
        /**
         * Guards imported and queues between the receive callbacks and takePacket.
         */
        private final Object lock = new Object();
        private ByteBuffer buf;
        /**
         * Bytes received but not yet consumed by parseFrames; null until the first chunk arrives.
         */
        private byte[] imported;

        /**
         * Queue of packet buffers for one sequence. poll throws on an empty queue, which
         * takePacket avoids by keeping emptied queues out of the map.
         */
        private class PacketQueue {
            private LinkedList<ByteBuffer> q;

            public PacketQueue() {
                q = new LinkedList<ByteBuffer>();
            }

            public ByteBuffer poll() {
                return q.remove(0);
            }

            public void offer(ByteBuffer b) {
                q.add(b);
            }

            public boolean isEmpty() {
                return q.size() == 0;
            }
        }

        /**
         * Called by startInventory before sending, so records arriving for that inventory are
         * filed under its sequence.
         */
        private void setSequence(short seq) {
            this.sequence = seq;
        }

        /**
         * Returns an event only when persistence is enabled and the next record is an int of type
         * 14 holding a listed code. A failed read restores the cursor, so the record can still be
         * parsed as a tag or status.
         */
        protected EventType decodeEvent(ResponseParser rp) {

            if (!PersistenceFlags.getInstance().hasPersistFlag(PersistMode.WP_1170E13.getCode()
                    | PersistMode.WP_1170X05.getCode()))
                return EventType.EVT_TYPE_UNDEF;

            EventType etype;
            int code = -1;
            int p = rp.position();
            try {
                code = rp.readInt((short) 14);
            } catch (RfidException e) {
                rp.seek(p);
            }
            etype = EventType.fromCode(code);
            if (etype != null)
                return etype;

            return EventType.EVT_TYPE_UNDEF;
        }

        /**
         * Appends the chunk to any leftover bytes and runs parseFrames on the result, all under
         * lock so takePacket never sees half-updated queues. Example: 4 leftover bytes and a
         * 20-byte chunk give a 24-byte buffer to parse. Empty chunks are ignored, and errors are
         * logged rather than passed to the link.
         */
        @Override
        public void onBluetoothData(DataChunk chunk) {
            byte[] data, b, p;
            b = chunk.getBytes();
            boolean u;
            int pos = 0;
            synchronized (lock) {
                try {

                    if (imported == null) {
                        u = false;
                        pos = 0;
                    } else {
                        u = true;
                        pos = imported.length;
                    }

                    if (b.length >= 1) {

                        data = new byte[pos + b.length];

                        int offset = 0;
                        if (u) {
                            System.arraycopy(imported, 0, data, 0, imported.length);
                            offset = imported.length;
                        }

                        System.arraycopy(b, 0, data, offset, b.length);

                        p = new byte[data.length];
                        System.arraycopy(data, 0, p, 0, p.length);
                        imported = p;
                        parseFrames();
                    }
                } catch (Exception e) {
                    Log.d(DataHandler.class.getSimpleName(), e.toString());
                }
            }
        }

        /**
         * Same accumulation as onBluetoothData; stopInventory also calls these methods directly to
         * feed bytes that did not come from the link.
         */
        public void onNetworkData(NetworkChunk chunk) {
            byte[] data, b, p;
            b = chunk.getBytes();
            boolean u;
            int pos = 0;
            synchronized (lock) {
                try {

                    if (imported == null) {
                        u = false;
                        pos = 0;
                    } else {
                        u = true;
                        pos = imported.length;
                    }

                    if (b.length >= 1) {

                        data = new byte[pos + b.length];

                        int offset = 0;
                        if (u) {
                            System.arraycopy(imported, 0, data, 0, imported.length);
                            offset = imported.length;
                        }

                        System.arraycopy(b, 0, data, offset, b.length);

                        p = new byte[data.length];
                        System.arraycopy(data, 0, p, 0, p.length);
                        imported = p;
                        parseFrames();
                    }
                } catch (Exception e) {
                    Log.d(DataHandler.class.getSimpleName(), e.toString());
                }
            }
        }

        public void onUsbData(UsbChunk chunk) {
            byte[] data, b, p;
            b = chunk.getBytes();
            boolean u;
            int pos = 0;
            synchronized (lock) {
                try {

                    if (imported == null) {
                        u = false;
                        pos = 0;
                    } else {
                        u = true;
                        pos = imported.length;
                    }

                    if (b.length >= 1) {

                        data = new byte[pos + b.length];

                        int offset = 0;
                        if (u) {
                            System.arraycopy(imported, 0, data, 0, imported.length);
                            offset = imported.length;
                        }

                        System.arraycopy(b, 0, data, offset, b.length);

                        p = new byte[data.length];
                        System.arraycopy(data, 0, p, 0, p.length);
                        imported = p;
                        parseFrames();
                    }
                } catch (Exception e) {
                    Log.d(DataHandler.class.getSimpleName(), e.toString());
                }
            }
        }

        /**
         * Same accumulation as onBluetoothData, except that errors are printed with their stack
         * trace.
         */
        public void onSerialData(SerialChunk chunk) {
            byte[] data, b, p;
            b = chunk.getBytes();
            boolean u;
            int pos = 0;
            synchronized (lock) {
                try {

                    if (imported == null) {
                        u = false;
                        pos = 0;
                    } else {
                        u = true;
                        pos = imported.length;
                    }

                    if (b.length >= 1) {

                        data = new byte[pos + b.length];

                        int offset = 0;
                        if (u) {
                            System.arraycopy(imported, 0, data, 0, imported.length);
                            offset = imported.length;
                        }

                        System.arraycopy(b, 0, data, offset, b.length);

                        p = new byte[data.length];
                        System.arraycopy(data, 0, p, 0, p.length);
                        imported = p;
                        parseFrames();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Splits imported into packets. A framed reply starts with 00 01 at offset 0 and 00 00 at
         * offset 4; its total length is the short at offset 8, and the frame is filed under the
         * sequence at offset 2, replacing any queue held there. Other positions are tried as loose
         * records with a zero first short and nonzero length, filed under the inventory sequence;
         * everything else is skipped byte by byte. Incomplete packets stay in imported.
         */
        private void parseFrames() {
            int i = 0;
            // At least seven bytes must remain to test a position; a shorter tail waits for more
            // data.
            while ((i + 6) < imported.length) {

                if (imported[i + 0] == 0x00 && imported[i + 1] == 0x01 && imported[i + 4] == 0x00 && imported[i + 5] == 0x00) {
                    byte[] p;
                    // With at most ten bytes from i the length field may be incomplete, so the
                    // tail moves to the front of imported and parsing stops until the next chunk.
                    if ((i + 10) >= imported.length) {
                        if (i != 0) {
                            p = new byte[imported.length - i];
                            System.arraycopy(imported, i, p, 0, imported.length - i);
                            imported = new byte[p.length];
                            System.arraycopy(p, 0, imported, 0, imported.length);
                        }
                        return;
                    } else {
                        ByteBuffer b = ByteBuffer.wrap(imported);
                        b.position(i + 10 - 2);
                        short len = b.getShort();
                        // A zero length field is read as 18, the size of a frame header plus
                        // command record as beginFrame lays them out.
                        if (len == 0)
                            len = 18;
                        // A frame longer than the buffered bytes waits for the rest; bytes before
                        // i are dropped so the partial frame starts imported.
                        if (len > imported.length - i) {
                            if (i != 0) {
                                p = new byte[imported.length - i];
                                System.arraycopy(imported, i, p, 0, imported.length - i);
                                imported = new byte[p.length];
                                System.arraycopy(p, 0, imported, 0, imported.length);
                            }
                            return;
                        }

                        // Example: a frame of length 30 at i = 0 in a 40-byte buffer is filed, and
                        // the loop resumes at i = 30 with 10 bytes left.
                        p = new byte[len];
                        System.arraycopy(imported, i, p, 0, len);
                        b = ByteBuffer.wrap(p);
                        b.position(2);
                        short seq = b.getShort();

                        b.rewind();
                        // A frame header always starts a fresh queue for its sequence
                        PacketQueue q = new PacketQueue();
                        q.offer(b);
                        queues.put(seq, q);
                        i += len;
                        continue;
                    }
                } else {
                    ByteBuffer b = ByteBuffer.wrap(imported);
                    b.position(i);
                    short code = b.getShort();
                    short len = b.getShort();

                    // Loose records need a zero first short and a nonzero length; anything else
                    // advances one byte to find the next record boundary.
                    if (code != 0 || len == 0) {
                        i++;
                    } else {
                        byte[] p;
                        if (len > imported.length - i) {
                            if (i != 0) {
                                p = new byte[imported.length - i];
                                System.arraycopy(imported, i, p, 0, imported.length - i);
                                imported = new byte[p.length];
                                System.arraycopy(p, 0, imported, 0, imported.length);
                            }
                            return;
                        }
                        p = new byte[len];
                        System.arraycopy(imported, i, p, 0, len);
                        b = ByteBuffer.wrap(p);

                        b.getShort();
                        b.getShort();
                        b.getShort();
                        b = ByteBuffer.wrap(p);
                        // Loose records carry no sequence of their own; they join the queue of the
                        // inventory sequence behind any packet already waiting there.
                        short seq = sequence;
                        PacketQueue q;
                        if (!queues.containsKey(seq)) {
                            q = new PacketQueue();
                        } else {
                            try {
                                q = queues.get(seq);
                                q.offer(b);
                                queues.remove(seq);
                                queues.put(seq, q);
                                i += len;
                                continue;
                            } catch (NullPointerException e) {
                                q = new PacketQueue();
                            }
                        }
                        q.offer(b);
                        queues.put(seq, q);
                        i += len;
                        continue;
                    }
                }
            }
            // Drops the consumed prefix, so imported holds only unparsed bytes.
            if (i != 0) {
                byte[] p;
                p = new byte[imported.length - i];
                System.arraycopy(imported, i, p, 0, imported.length - i);
                imported = new byte[p.length];
                System.arraycopy(p, 0, imported, 0, imported.length);
            }
        }

        /**
         * Writes the frame's whole backing array to the stream for the current link type and
         * reports whether the write finished without IOException. It is synchronized on the
         * handler, so frames from different threads are written one at a time, and takePacket
         * waits while a frame is being written.
         */
        private synchronized boolean sendFrame(FrameBuilder fb) {
            boolean hasSent = false;
            buf = ByteBuffer.wrap(fb.buf.array());

            if (state == TagType.TAG_TYPE_1) {

                buf.rewind();

                try {
                    networkOut.flush();
                    networkOut.write(buf.array());
                    networkOut.flush();

                    hasSent = true;
                } catch (IOException e) {
                    hasSent = false;
                }
            }

            if (state == TagType.TAG_TYPE_2) {

                buf.rewind();
                byte buff[] = buf.array();

                try {
                    // A single-byte frame, as setCommand builds for a CommandCode, skips the flush
                    // before the write.
                    if (buf.capacity() != 1) {
                        serialOut.flush();
                    }

                    serialOut.write(buff);
                    serialOut.flush();

                    hasSent = true;
                } catch (IOException e) {
                    hasSent = false;
                }
            }

            if (state == TagType.TAG_TYPE_5) {

                buf.rewind();
                byte buff[] = buf.array();

                try {
                    if (buf.capacity() != 1) {
                        bluetoothOut.flush();
                    }

                    bluetoothOut.write(buff);

                    hasSent = true;

                } catch (IOException e) {
                    hasSent = false;
                }
            }

            if (state == TagType.TAG_TYPE_6) {

                buf.rewind();
                buf.array();

                // No writer is held for this connection type
                throw new NullPointerException();
            }

            if (state == TagType.TAG_TYPE_7) {

                buf.rewind();
                buf.array();

                // No writer is held for this connection type
                throw new NullPointerException();
            }

            return hasSent;
        }

        /**
         * Removes the oldest packet queued for sequence id and wraps it in a ResponseParser, or
         * returns null when nothing is queued. With subId other than -1 the frame header and
         * command record are consumed first, so the parser starts at the first data record; if the
         * command record does not match subId, the packet is stored again as a one-element queue
         * under id and the parser is still returned.
         */
        private synchronized ResponseParser takePacket(short id, short subId) {

            ResponseParser rp = null;

            try {

                if (state == TagType.TAG_TYPE_1) {
                    synchronized (lock) {
                        if (!queues.containsKey(id))
                            return null;

                        PacketQueue q = queues.get(id);
                        ByteBuffer b = q.poll();
                        queues.remove(id);
                        // An emptied queue is removed from the map, so containsKey means a packet
                        // is waiting.
                        if (!q.isEmpty())
                            queues.put(id, q);

                        rp = new ResponseParser(b.array());
                        if (subId != -1) {
                            rp.checkHeader(id);
                            if (!rp.matchHeader(subId)) {
                                q = new PacketQueue();
                                q.offer(b);
                                queues.put(id, q);
                            }
                        }
                    }
                }

                if (state == TagType.TAG_TYPE_2) {

                    synchronized (lock) {
                        if (!queues.containsKey(id))
                            return null;

                        PacketQueue q = queues.get(id);
                        ByteBuffer b = q.poll();
                        queues.remove(id);
                        if (!q.isEmpty())
                            queues.put(id, q);

                        rp = new ResponseParser(b.array());
                        if (subId != -1) {
                            rp.checkHeader(id);
                            if (!rp.matchHeader(subId)) {
                                q = new PacketQueue();
                                q.offer(b);
                                queues.put(id, q);
                            }
                        }
                    }
                }

                if (state == TagType.TAG_TYPE_5) {

                    synchronized (lock) {
                        if (!queues.containsKey(id))
                            return null;

                        PacketQueue q = queues.get(id);
                        ByteBuffer b = q.poll();
                        queues.remove(id);
                        if (!q.isEmpty())
                            queues.put(id, q);

                        rp = new ResponseParser(b.array());
                        if (subId != -1) {
                            rp.checkHeader(id);
                            if (!rp.matchHeader(subId)) {
                                q = new PacketQueue();
                                q.offer(b);
                                queues.put(id, q);
                            }
                        }
                    }
                }

                if (state == TagType.TAG_TYPE_6) {

                    synchronized (lock) {
                        if (!queues.containsKey(id))
                            return null;

                        PacketQueue q = queues.get(id);
                        ByteBuffer b = q.poll();
                        queues.remove(id);
                        if (!q.isEmpty())
                            queues.put(id, q);

                        rp = new ResponseParser(b.array());
                        if (subId != -1) {
                            rp.checkHeader(id);
                            if (!rp.matchHeader(subId)) {
                                q = new PacketQueue();
                                q.offer(b);
                                queues.put(id, q);
                            }
                        }
                    }
                }

                if (state == TagType.TAG_TYPE_7) {

                    synchronized (lock) {
                        if (!queues.containsKey(id))
                            return null;

                        PacketQueue q = queues.get(id);
                        ByteBuffer b = q.poll();
                        queues.remove(id);
                        if (!q.isEmpty())
                            queues.put(id, q);

                        rp = new ResponseParser(b.array());
                        if (subId != -1) {
                            rp.checkHeader(id);
                            if (!rp.matchHeader(subId)) {
                                q = new PacketQueue();
                                q.offer(b);
                                queues.put(id, q);
                            }
                        }
                    }
                }
                return rp;
            } catch (Exception e) {
                // Any exception while taking or checking the packet yields null, the same as an
                // empty queue.
                return null;
            }
        }

        /**
         * Retries takePacket every 10 ms up to 1000 times, about ten seconds, and returns null if
         * nothing arrives. Interrupts are swallowed and do not count as tries.
         */
        private ResponseParser pollPacket(short id, short subId) {

            int c = 0;
            boolean keep = true;
            ResponseParser rp = null;

            while (keep && c < 1000) {
                try {
                    rp = dataHandler.takePacket(id, subId);
                    if (rp == null) {
                        Thread.sleep(10);
                        c++;
                    } else {
                        keep = false;
                    }
                } catch (InterruptedException e) {
                }
            }
            return rp;
        }

        /**
         * Returns the current value and then increments it; as a short it goes from 32767 to
         * -32768, so sequence numbers repeat after 65536 frames.
         */
        private synchronized short nextSequence() {
            return cmdSequence++;
        }

        private short getSequence() {
            return this.sequence;
        }

        /**
         * Builds one result for a sessionIsS0 inventory from records that parseFrames queued one
         * per packet under the inventory sequence. Each pass waits for the next packet and
         * advances the state machine by one record, in the order of readTagList. It returns once a
         * tag is complete, an event record is found, or the closing status has been read.
         */
        private PollResult readResponse(
                ReaderChannel id, boolean cycle,
                boolean s0, boolean clearBuff, boolean readTID,
                boolean readPhase) throws RfidException {

            // Placeholder parser; reuse starts false, so the loop replaces it with a real packet
            // before any read.
            ResponseParser rp = new ResponseParser(new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
            MemoryBank mb = MemoryBank.BANK_6;
            byte[] tag = {0x00, 0x00};
            short seq = dataHandler.getSequence();
            String source = "";
            TagReading t = null;
            String status = null;
            byte[] data = null;
            byte[] tid = null;
            Date date = null;
            int state = 0;
            short tagLength = 12;
            short dataLength = 0;
            boolean done = false;
            // Set when the current packet must be parsed again as a status
            boolean reuse = false;
            short readPoint = 0;
            int pos = 0;

            while (!done) {
                if (!reuse) {
                    boolean wait = true;
                    // waitForPacket gives up after about one second with an exception; this loop
                    // retries without limit, so readResponse blocks until a packet arrives.
                    while (wait) {
                        try {
                            rp = dataHandler.waitForPacket(seq);
                            wait = false;
                        } catch (RfidException e) {
                        }
                    }
                    // waitForPacket returns null only when interrupted.
                    if (rp == null)
                        throw new RfidException("@ CommERR[00]");
                }

                // With clearBuff, states 0 to 5 jump to the raw-id state 7, so each tag starts
                // there instead of at the session-id check; states 6 and above keep their value so
                // option and status reads go on.
                if (clearBuff && state < 6)
                    state = 7;

                if (PersistenceFlags.getInstance().hasPersistFlag(PersistMode.WP_1170E13.getCode()
                        | PersistMode.WP_1170X05.getCode())) {
                    // Checked before the state machine on every packet, so an event record cuts
                    // into a tag in progress and is returned on its own.
                    EventType etype = decodeEvent(rp);
                    if (etype != EventType.EVT_TYPE_UNDEF) {
                        PollResult result = new PollResult(null, false);
                        result.setEvent(etype);
                        return result;
                    }
                }

                boolean failed = false;
                switch (state) {
                    case 0:
                        try {
                            pos = rp.position();
                            // A packet that does not start with this channel's session id is
                            // reread as the closing status on the next pass, without waiting for a
                            // new packet.
                            if (!rp.readString((short) 251, 256).equals(id.getSessionId()))
                                throw new RfidException("@ CommERR[02]");
                            state = 1;
                        } catch (RfidException e) {
                            rp.seek(pos);
                            failed = true;
                        }
                        break;
                    case 1:
                        try {
                            source = rp.readString((short) 34, 5);
                            state = 2;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[03]");
                        }
                        break;
                    case 2:
                        try {
                            date = new Date(rp.readTimestamp((short) 16));
                            state = 3;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[04]");
                        }
                        break;
                    case 3:
                        try {
                            short bank = rp.readShort((short) 18);
                            switch (bank) {
                                case 0:
                                    mb = MemoryBank.BANK_1;
                                    break;
                                case 1:
                                    mb = MemoryBank.BANK_3;
                                    break;
                                case 2:
                                    mb = MemoryBank.BANK_4;
                                    break;
                                case 3:
                                    mb = MemoryBank.BANK_5;
                                    break;
                                case 4:
                                    mb = MemoryBank.BANK_6;
                                    break;
                                case 5:
                                    mb = MemoryBank.BANK_2;
                                    break;
                                default:
                                    break;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[06]");
                        }
                        state = 4;
                        break;
                    case 4:
                        try {
                            tagLength = rp.readShort((short) 15);
                            state = 5;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[05]");
                        }
                        break;
                    case 5:
                        try {
                            pos = rp.position();
                            tag = rp.readBytes((short) 17, tagLength);
                            if (cycle)
                                state = 8;
                            else if (s0)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                t = new TagReading(tag, mb, (short) tag.length, id, source, date);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[07]");
                        }
                        break;
                    case 6:
                        status = rp.readStatus();
                        rp.seek(rp.capacity());
                        // Reading the status also sets state to 0, which ends the loop with
                        // complete set.
                        state = 0;
                        break;
                    case 7:
                        try {
                            mb = MemoryBank.BANK_5;
                            source = "Ant0";
                            pos = rp.position();
                            tag = rp.readRawBytes((short) 17);
                            if (cycle)
                                state = 8;
                            else if (s0)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                t = new TagReading(tag, mb, (short) tag.length, id, "Ant0", date);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            rp.seek(pos);
                            failed = true;
                        }
                        break;
                    case 8:
                        try {
                            readPoint = rp.readShort((short) 122);
                            if (s0)
                                state = 9;
                            else if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                t = new TagReading(tag, mb, (short) tag.length, id, source, readPoint, null, date);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[08]");
                        }
                        break;
                    case 9:
                        try {
                            dataLength = rp.readShort((short) 80);
                            if (dataLength == 0) {
                                if (readTID)
                                    state = 11;
                                else if (readPhase)
                                    state = 12;
                                else {
                                    t = new TagReading(tag, mb, (short) tag.length, id, source, readPoint, null, date);
                                    state = 0;
                                }
                            } else {
                                state = 10;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[09]");
                        }
                        break;
                    case 10:
                        try {
                            data = rp.readBytes((short) 77, dataLength);
                            if (readTID)
                                state = 11;
                            else if (readPhase)
                                state = 12;
                            else {
                                t = new TagReading(tag, mb, (short) tag.length, id, source, readPoint, data, date);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[10]");
                        }
                        break;
                    case 11:
                        try {
                            tid = rp.readBytes((short) 124, 4);
                            if (readPhase)
                                state = 12;
                            else {
                                t = new TagReading(tag, mb, (short) tag.length, id, source, readPoint, data, tid, date);
                                state = 0;
                            }
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[11]");
                        }
                        break;
                    case 12:
                        try {
                            byte[] phase = rp.readBytes((short) 125, 2);
                            t = new TagReading(tag, mb, (short) tag.length, id, source, readPoint, data, tid, phase, date);
                            state = 0;
                        } catch (RfidException e) {
                            throw new RfidException("@ CommERR[12]");
                        }
                        break;
                    default:
                        break;
                }

                // failed turns the same packet into a status read; reuse skips the wait on the
                // next pass.
                if (failed) {
                    state = 6;
                    reuse = true;
                }

                // State 0 after a step means a tag or the status has been finished.
                if (state == 0)
                    done = true;
            }

            // complete is true exactly when a status record was read, whatever its text.
            return new PollResult(t, status != null);
        }

        /**
         * Tries takePacket without header checks every 10 ms, 100 times (about one second), then
         * throws. An interrupt stops the wait and returns whatever was taken, which may be null.
         */
        private ResponseParser waitForPacket(short id) throws RfidException {
            ResponseParser rp = null;
            boolean loop = true;
            int m = 0;

            while (loop && m < 100) {
                try {
                    rp = dataHandler.takePacket(id, (short) -1);
                    if (rp == null) {
                        Thread.sleep(10);
                        m++;
                    } else {
                        loop = false;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    loop = false;
                }

            }

            if (m == 100)
                throw new RfidException();

            return rp;
        }
    }

    /**
     * Builds one outgoing frame in a growing ByteBuffer. beginFrame must come first: it takes a
     * sequence number and writes the ten-byte header with room for the command record, which
     * appendHeader fills; each other append copies the array into a larger one and writes a record
     * at its end, and setLength stores the total at offset 8.
     */
    private class FrameBuilder {
        private ByteBuffer buf;
        private int temp = 0;
        private short count = 0;

        public FrameBuilder() {
        }

        /**
         * Adds a record of type code holding p; the length field counts the six header bytes, so a
         * 4-byte value gives length 10 and grows the frame by 10.
         */
        private short appendBytes(short code, byte[] p) {

            int capacity = buf.capacity();
            byte[] buffer = buf.array();
            byte[] b = new byte[buffer.length + 6 + p.length];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buf = ByteBuffer.wrap(b);
            buf.position(capacity);

            short l = 6;
            l += p.length;

            buf.putShort((short) 0);
            buf.putShort(l);
            buf.putShort(code);
            buf.put(p);

            return (short) (p.length + 6);
        }

        /**
         * Adds a four-byte value record; its length field is always 10.
         */
        private short appendInt(short code, int value) {
            int capacity = buf.capacity();
            byte[] buffer = buf.array();
            byte[] b = new byte[buffer.length + 10];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buf = ByteBuffer.wrap(b);
            buf.position(capacity);

            buf.putShort((short) 0);
            buf.putShort((short) 0x000A);
            buf.putShort(code);
            buf.putInt(value);

            return 10;
        }

        /**
         * Overwrites the length short at offset 8 and leaves the position there; later appends
         * position themselves at the array end, so they are unaffected.
         */
        private void setLength(short len) {
            buf.position(8);
            buf.putShort(len);
        }

        /**
         * Allocates 18 bytes: kind 0x8001, the sequence, the constant 0x5358 and the length slot
         * (bytes 0 to 9), then eight bytes that appendHeader fills. It returns the sequence, which
         * pollPacket uses to find the reply.
         */
        public short beginFrame() {
            short seq = dataHandler.nextSequence();
            buf = ByteBuffer.allocate(18);
            count++;
            buf.putShort((short) 0x8001);
            buf.putShort(seq);
            buf.putInt(0x5358);
            buf.position(10);
            return seq;
        }

        /**
         * Writes the command record into bytes 10 to 17 of the buffer from beginFrame without
         * reallocating, so it runs once, right after beginFrame.
         */
        public short appendHeader(short cmd) {

            // Enforce type 1 and length 2
            buf.putShort((short) 0x0000);
            buf.putShort((short) 0x0008);
            buf.putShort((short) 0x0001);

            buf.putShort(cmd);
            return 8;
        }

        /**
         * Adds a two-byte value record of length 8.
         */
        private short appendShort(short code, short value) {

            int capacity = buf.capacity();
            byte[] buffer = buf.array();
            byte[] b = new byte[buffer.length + 8];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buf = ByteBuffer.wrap(b);
            buf.position(capacity);

            buf.putShort((short) 0);
            buf.putShort((short) 0x0008);
            buf.putShort(code);
            buf.putShort(value);

            return 0x0008;
        }

        /**
         * Adds a NUL-terminated string record; its length is 6 plus the character count plus 1, so
         * Source_0 adds 15 bytes.
         */
        private short appendString(short code, String s) {

            int capacity = buf.capacity();
            byte[] buffer = buf.array();
            byte[] b = new byte[buffer.length + 6 + s.length() + 1];
            System.arraycopy(buffer, 0, b, 0, buffer.length);
            buf = ByteBuffer.wrap(b);
            buf.position(capacity);

            buf.putShort((short) 0);
            buf.putShort((short) (s.length() + 1 + 6));
            buf.putShort(code);
            byte[] buff = s.getBytes();
            buf.put(buff);
            buf.put((byte) 0);

            return (short) (s.length() + 1 + 6);
        }

        /**
         * Replaces any frame with the single code byte, without header or sequence; sendFrame then
         * writes only that byte.
         */
        public void setCommand(CommandCode code) {

            byte[] p = {code.getCode()};
            buf = ByteBuffer.allocate(1);
            buf.put(p);
        }
    }

}
