// Stand-in for the qID handheld RFID reader, a device that can't be had here. It speaks the
// reader's framed protocol as rfid.core speaks it (../shared/PROTOCOL.md) over the streams of a
// simulated RFCOMM socket, and computes every reply from the request and its own state: its
// model, serial number and info text, its power and channel parameters, and the tags in its field.
package qid;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class QidReader {
  public final String model;
  public final String serial;
  public final String info;
  public final List<Tag> field = new CopyOnWriteArrayList<>();
  public volatile int power;
  /** Channel parameters by "source:parameter": 0 power, 6 mode, 13 threshold. */
  public final Map<String, Integer> parameters = new ConcurrentHashMap<>();

  /** Each tag as "EPC:TID[:USER]" in hex. */
  public QidReader(String model, String serial, String info, String... tags) {
    this.model = model;
    this.serial = serial;
    this.info = info;
    for (String tag : tags) {
      String[] parts = tag.split(":");
      field.add(new Tag(hex(parts[0]), hex(parts[1]),
          parts.length > 2 ? hex(parts[2]) : new byte[32], field.size()));
    }
  }

  public static byte[] hex(String text) {
    byte[] bytes = new byte[text.length() / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    }
    return bytes;
  }

  /** A Gen2 tag: bank 1 holds the CRC and PC words, then the EPC; bank 2 the TID; bank 3 user. */
  public static class Tag {
    public final byte[][] banks = new byte[4][];
    public final short rssi;
    public final short phase;

    Tag(byte[] epc, byte[] tid, byte[] user, int position) {
      banks[1] = new byte[4 + epc.length];
      banks[1][2] = (byte) (epc.length / 2 << 3);
      System.arraycopy(epc, 0, banks[1], 4, epc.length);
      storeCrc();
      banks[2] = tid;
      banks[3] = user;
      rssi = (short) (-450 - 50 * position);
      phase = (short) (1000 * position + 300);
    }

    /** The EPC, as long as the PC word says. */
    public byte[] epc() {
      return Arrays.copyOfRange(banks[1], 4, 4 + 2 * ((banks[1][2] & 0xFF) >> 3));
    }

    /** CRC-16 of Gen2 over the PC word and the EPC. */
    void storeCrc() {
      int crc = 0xFFFF;
      for (int i = 2; i < banks[1].length; i++) {
        crc ^= (banks[1][i] & 0xFF) << 8;
        for (int bit = 0; bit < 8; bit++) {
          crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
      }
      banks[1][0] = (byte) (~crc >> 8);
      banks[1][1] = (byte) ~crc;
    }
  }

  /** Answers the requests read from fromApp on toApp, on a thread of its own. */
  public void serve(InputStream fromApp, OutputStream toApp) {
    Thread session = new Thread(() -> new Session(fromApp, toApp).run(), "QidReader " + serial);
    session.setDaemon(true);
    session.start();
  }

  /** One connection. Its one thread reads the requests and writes every reply. */
  private class Session {
    private final InputStream in;
    private final OutputStream out;
    private String inventorySource;
    private byte[] inventoryMask;
    private int inventoryMaskBits;
    private int inventoryFlags;

    Session(InputStream in, OutputStream out) {
      this.in = in;
      this.out = out;
    }

    void run() {
      try {
        while (true) {
          // While the continuous inventory runs, a round goes out whenever no request waits.
          if (inventorySource != null && in.available() == 0) {
            ByteArrayOutputStream round = new ByteArrayOutputStream();
            for (Tag tag : field) {
              if (matches(tag.epc(), inventoryMask, inventoryMaskBits)) {
                record(round, tag, inventorySource, inventoryFlags);
              }
            }
            send(round);
            Thread.sleep(200);
            continue;
          }
          int first = read();
          if (first < 0) {
            break;
          }
          if (first == 0xAB) {
            // Abort: the continuous inventory ends with one bare status field.
            if (inventorySource != null) {
              inventorySource = null;
              ByteArrayOutputStream status = new ByteArrayOutputStream();
              putShort(status, 2, 0);
              send(status);
            }
            continue;
          }
          byte[] frame = new byte[10];
          frame[0] = (byte) first;
          readFully(frame, 1, 9);
          int length = ByteBuffer.wrap(frame).getShort(8) & 0xFFFF;
          frame = Arrays.copyOf(frame, length);
          readFully(frame, 10, length - 10);
          answer(new Request(frame));
        }
      } catch (IOException | InterruptedException e) {
        // The app closed the link
      } finally {
        try {
          out.close();
        } catch (IOException e) {
        }
      }
    }

    /** A piped stream fails while the thread that last wrote it is gone; a later write mends it. */
    private int read() throws IOException, InterruptedException {
      while (true) {
        try {
          return in.read();
        } catch (IOException e) {
          if (!String.valueOf(e.getMessage()).contains("dead")
              && !String.valueOf(e.getMessage()).contains("broken")) {
            throw e;
          }
          Thread.sleep(10);
        }
      }
    }

    private void readFully(byte[] b, int offset, int count) throws IOException, InterruptedException {
      for (int i = 0; i < count; i++) {
        int next = read();
        if (next < 0) {
          throw new IOException("end of stream");
        }
        b[offset + i] = (byte) next;
      }
    }

    private void answer(Request request) throws IOException {
      ByteArrayOutputStream fields = new ByteArrayOutputStream();
      int status = 0;
      String source = request.string(251);
      switch (request.command) {
        case 158:
          putString(fields, 118, model + " " + serial);
          break;
        case 124:
          putString(fields, 92, info);
          break;
        case 100:
          power = request.integer(150);
          break;
        case 138:
          parameters.put(source + ":" + request.integer(106), request.integer(107));
          break;
        case 19:
          byte[] mask = request.bytes(17);
          int maskBits = request.shortValue(80);
          int flags = request.shortValue(103);
          if ((flags & 0x2) != 0) {
            inventorySource = source;
            inventoryMask = mask;
            inventoryMaskBits = maskBits;
            inventoryFlags = flags;
          } else {
            for (Tag tag : field) {
              if (matches(tag.epc(), mask, maskBits)) {
                record(fields, tag, source, flags);
              }
            }
          }
          break;
        case 150:
        case 151:
        case 168:
          status = tagCommand(request, fields);
          break;
        default:
          status = 127; // Invalid Command
      }
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      ByteBuffer head = ByteBuffer.allocate(10);
      head.putShort((short) 0x0001).putShort(request.sequence).putInt(0x5358);
      int length = 10 + 8 + (status == 0 ? fields.size() : 0) + 8;
      head.putShort((short) length);
      reply.write(head.array());
      putShort(reply, 1, request.command);
      if (status == 0) {
        fields.writeTo(reply);
      }
      putShort(reply, 2, status);
      send(reply);
    }

    /** In one write, flushed so that the app's reading wakes at once. */
    private void send(ByteArrayOutputStream bytes) throws IOException {
      out.write(bytes.toByteArray());
      out.flush();
    }

    /** Read (150), write (151) and the tag command (168), on the tag the request names. */
    private int tagCommand(Request request, ByteArrayOutputStream fields) throws IOException {
      byte[] id = request.bytes(17);
      Tag tag = null;
      for (Tag candidate : field) {
        if (Arrays.equals(candidate.epc(), id)) {
          tag = candidate;
        }
      }
      if (tag == null) {
        return 202; // Tag not present
      }
      if (request.command == 168) {
        if (request.bytes(121)[0] != 20) {
          return 206; // Invalid function
        }
        // Tag info: the first six TID bytes and the PC word; with flag bit 0, a length byte and
        // as much user memory as the reply length leaves room for.
        int replyLength = request.lastShort(80);
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(Arrays.copyOf(tag.banks[2], 6));
        info.write(tag.banks[1], 2, 2);
        if ((request.bytes(77)[0] & 0x01) != 0) {
          int count = Math.min(tag.banks[3].length, replyLength - 9);
          info.write(count);
          info.write(tag.banks[3], 0, count);
        }
        putBytes(fields, 77, Arrays.copyOf(info.toByteArray(), Math.min(info.size(), replyLength)));
        return 0;
      }
      int bank = request.shortValue(113);
      int offset = request.shortValue(78);
      int length = request.shortValue(80);
      if (bank < 1 || bank > 3) {
        return 128; // Bad Parameter's value
      }
      byte[] memory = tag.banks[bank];
      if (offset > memory.length) {
        return 205; // Bad Tag's address
      }
      if (request.command == 150) {
        putBytes(fields, 77, Arrays.copyOfRange(memory, offset, Math.min(memory.length, offset + length)));
        return 0;
      }
      byte[] data = request.bytes(77);
      if (offset + length > memory.length || data.length < length) {
        return 203; // Error writing in Tag
      }
      System.arraycopy(data, 0, memory, offset, length);
      if (bank == 1) {
        tag.storeCrc();
      }
      return 0;
    }
  }

  /** True when the first maskBits bits of the EPC are those of the mask. */
  static boolean matches(byte[] epc, byte[] mask, int maskBits) {
    for (int i = 0; i < maskBits; i++) {
      if (i / 8 >= epc.length || i / 8 >= mask.length
          || ((epc[i / 8] ^ mask[i / 8]) & (0x80 >> (i % 8))) != 0) {
        return false;
      }
    }
    return true;
  }

  /** One tag record, with the optional fields that the request's flags ask for. */
  static void record(ByteArrayOutputStream out, Tag tag, String source, int flags) throws IOException {
    byte[] epc = tag.epc();
    if ((flags & 0x008) == 0) {
      putString(out, 251, source);
      putString(out, 34, "Ant0");
      long now = System.currentTimeMillis();
      putBytes(out, 16, ByteBuffer.allocate(8).putInt((int) (now / 1000)).putInt((int) (now % 1000 * 1000)).array());
      putShort(out, 18, 1);
      putShort(out, 15, epc.length);
    }
    putBytes(out, 17, epc);
    if ((flags & 0x001) != 0) {
      putShort(out, 122, tag.rssi);
    }
    if ((flags & 0x010) != 0) {
      putShort(out, 80, tag.banks[2].length);
      if (tag.banks[2].length != 0) {
        putBytes(out, 77, tag.banks[2]);
      }
    }
    if ((flags & 0x040) != 0) {
      putBytes(out, 124, Arrays.copyOf(tag.banks[2], 4));
    }
    if ((flags & 0x100) != 0) {
      putBytes(out, 125, ByteBuffer.allocate(2).putShort(tag.phase).array());
    }
  }

  static void putBytes(ByteArrayOutputStream out, int type, byte[] value) throws IOException {
    out.write(ByteBuffer.allocate(6).putShort((short) 0).putShort((short) (6 + value.length))
        .putShort((short) type).array());
    out.write(value);
  }

  static void putShort(ByteArrayOutputStream out, int type, int value) throws IOException {
    putBytes(out, type, ByteBuffer.allocate(2).putShort((short) value).array());
  }

  static void putString(ByteArrayOutputStream out, int type, String value) throws IOException {
    byte[] text = value.getBytes(StandardCharsets.UTF_8);
    putBytes(out, type, Arrays.copyOf(text, text.length + 1));
  }

  /** A request frame: its sequence, its command and its fields in order. */
  static class Request {
    final short sequence;
    final int command;
    private final List<Integer> types = new ArrayList<>();
    private final List<byte[]> values = new ArrayList<>();

    Request(byte[] frame) {
      ByteBuffer buffer = ByteBuffer.wrap(frame);
      sequence = buffer.getShort(2);
      buffer.position(10);
      while (buffer.remaining() >= 6) {
        buffer.getShort();
        int length = buffer.getShort() & 0xFFFF;
        types.add((int) buffer.getShort());
        byte[] value = new byte[length - 6];
        buffer.get(value);
        values.add(value);
      }
      command = shortValue(1);
    }

    byte[] bytes(int type) {
      for (int i = 0; i < types.size(); i++) {
        if (types.get(i) == type) {
          return values.get(i);
        }
      }
      return new byte[0];
    }

    int shortValue(int type) {
      return ByteBuffer.wrap(bytes(type)).getShort();
    }

    int lastShort(int type) {
      for (int i = types.size() - 1; i >= 0; i--) {
        if (types.get(i) == type) {
          return ByteBuffer.wrap(values.get(i)).getShort();
        }
      }
      return 0;
    }

    int integer(int type) {
      return ByteBuffer.wrap(bytes(type)).getInt();
    }

    String string(int type) {
      byte[] value = bytes(type);
      return new String(value, 0, Math.max(0, value.length - 1), StandardCharsets.UTF_8);
    }
  }
}
