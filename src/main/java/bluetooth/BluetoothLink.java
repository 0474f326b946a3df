package bluetooth;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TooManyListenersException;

/**
 * A Bluetooth RFCOMM link. Once a listener is set, the socket's input is read on a thread of its
 * own and each chunk read is handed to the listener.
 */
public class BluetoothLink {

	private final BluetoothSocket socket;
	private DataListener listener;
	private Thread readingThread;

	public BluetoothLink(BluetoothSocket socket) {
		this.socket = socket;
	}

	public void open() throws IOException {
		socket.connect();
	}

	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * Only one listener is allowed; a second one gets TooManyListenersException.
	 */
	public synchronized void setDataListener(DataListener l) throws TooManyListenersException {
		if (listener != null)
			throw new TooManyListenersException();
		listener = l;
		readingThread = new Thread(this::read, "BluetoothLinkReader");
		readingThread.setDaemon(true);
		readingThread.start();
	}

	public synchronized void removeDataListener(DataListener l) {
		if (listener == l)
			listener = null;
	}

	private void read() {
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int n;
			while (!Thread.currentThread().isInterrupted() && (n = in.read(buffer)) >= 0) {
				DataListener l;
				synchronized (this) {
					l = listener;
				}
				if (l != null)
					l.onBluetoothData(new DataChunk(this, Arrays.copyOf(buffer, n)));
			}
		} catch (IOException e) {
			// The link was closed
		}
	}

	/**
	 * Ends the reading and closes the streams and the socket.
	 */
	public void close() {
		if (readingThread != null)
			readingThread.interrupt();
		try {
			socket.getInputStream().close();
			socket.getOutputStream().close();
			socket.close();
		} catch (IOException e) {
		}
	}
}
