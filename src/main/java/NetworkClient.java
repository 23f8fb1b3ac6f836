import java.io.DataInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

/**
 * The Bluetooth link between two phones (JSR-82, RFCOMM). The host advertises a service and accepts
 * one phone; the other joins (device inquiry, service search, connect). Each send(type, data) arrives
 * whole and in order on the other phone as notifyState(type, data). The listener given to host/join
 * hears: 0 waiting for an opponent, 3 connected, 4 a message, 2 the link was lost, 1 hosting failed,
 * 5 no host found. Each host/join runs on a thread of its own (run), which then reads the link.
 */
public class NetworkClient implements Runnable {

	private static NetworkClient instance;

	// the session: its thread (null once closed), its listener, hosting or joining, the service
	private Thread worker;
	private GameListener listener;
	private boolean hosting;
	private String service;

	// what the session opened, shut by close(); the stream that send() writes
	private Vector opened = new Vector();
	private OutputStream out;

	NetworkClient() {
	}

	public static synchronized NetworkClient getInstance() {
		if (instance == null) {
			instance = new NetworkClient();
		}
		return instance;
	}

	public boolean host(int players, String service, GameListener listener) {
		return start(true, service, listener);
	}

	public boolean join(String service, GameListener listener) {
		return start(false, service, listener);
	}

	// false when Bluetooth is off or unusable; the worker's events wait until this has returned
	private synchronized boolean start(boolean host, String name, GameListener target) {
		close();
		try {
			LocalDevice.getLocalDevice();
		} catch (Throwable e) {
			return false;
		}
		hosting = host;
		service = name;
		listener = target;
		worker = new Thread(this);
		worker.start();
		return true;
	}

	// the session's thread (a test's second phone may subclass and wrap it to pick its stack)
	public void run() {
		GameListener target;
		boolean host;
		String name;
		synchronized (this) {
			target = listener;
			host = hosting;
			name = service;
		}
		boolean linked = false;
		try {
			UUID uuid = uuid(name);
			StreamConnection connection;
			if (host) {
				try {
					LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
				} catch (Exception e) {
				}
				StringBuffer url = new StringBuffer("btspp://localhost:").append(uuid.toString());
				if (name.length() > 0) {
					url.append(";name=").append(name);
				}
				StreamConnectionNotifier notifier = (StreamConnectionNotifier) Connector.open(url.toString());
				if (!keep(notifier)) {
					return;
				}
				target.notifyState(0, null);
				connection = notifier.acceptAndOpen();
				shut(notifier);
			} else {
				Finder finder = new Finder(LocalDevice.getLocalDevice().getDiscoveryAgent());
				if (!keep(finder)) {
					return;
				}
				connection = (StreamConnection) Connector.open(finder.find(uuid));
			}
			if (!keep(connection)) {
				return;
			}
			DataInputStream in = connection.openDataInputStream();
			if (!keep(in) || !keep(connection.openOutputStream())) {
				return;
			}
			linked = true;
			target.notifyState(3, null);
			while (true) {
				int type = in.readUnsignedByte();
				byte[] data = new byte[in.readUnsignedShort()];
				in.readFully(data);
				if (!current()) {
					return;
				}
				target.notifyState(type, data);
			}
		} catch (Throwable e) {
			// closed, lost or failed: only the open session reports it
		}
		if (release(Thread.currentThread())) {
			target.notifyState(linked ? 2 : host ? 1 : 5, null);
		}
	}

	// the service's UUID: a fixed base, its last 32 bits mixed with the name (so "" gives the base)
	private static UUID uuid(String name) {
		long low = (0x5E1C0DE5L ^ name.hashCode()) & 0xFFFFFFFFL;
		return new UUID("7A3F0B6C2E9D4C81B5A6".concat(Long.toString(low | 0x100000000L, 16).substring(1)), false);
	}

	public void send(byte type, byte[] data) {
		OutputStream stream;
		synchronized (this) {
			stream = out;
		}
		if (stream == null) {
			return;
		}
		byte[] frame = new byte[data.length + 3];
		frame[0] = type;
		frame[1] = (byte) (data.length >> 8);
		frame[2] = (byte) data.length;
		System.arraycopy(data, 0, frame, 3, data.length);
		try {
			synchronized (stream) {
				stream.write(frame);
				stream.flush();
			}
		} catch (Throwable e) {
			// the reader sees the link go down and reports it
		}
	}

	// from any thread, also from a callback on the worker; never waits for the worker
	public void close() {
		release(null);
	}

	// ends the session (only if it is still owner's, when owner is given) and shuts what it opened
	private boolean release(Thread owner) {
		Object[] items;
		synchronized (this) {
			if (worker == null || (owner != null && worker != owner)) {
				return false;
			}
			worker = null;
			out = null;
			items = new Object[opened.size()];
			opened.copyInto(items);
			opened.removeAllElements();
		}
		for (int i = items.length - 1; i >= 0; i--) {
			shut(items[i]);
		}
		return true;
	}

	private synchronized boolean current() {
		return worker == Thread.currentThread();
	}

	// keeps what the worker opened for close(); when the session was closed meanwhile, shuts it
	private boolean keep(Object item) {
		synchronized (this) {
			if (worker == Thread.currentThread()) {
				opened.addElement(item);
				if (item instanceof OutputStream) {
					out = (OutputStream) item;
				}
				return true;
			}
		}
		shut(item);
		return false;
	}

	private static void shut(Object item) {
		try {
			if (item instanceof Connection) {
				((Connection) item).close();
			} else if (item instanceof InputStream) {
				((InputStream) item).close();
			} else if (item instanceof OutputStream) {
				((OutputStream) item).close();
			} else if (item instanceof Finder) {
				((Finder) item).cancel();
			}
		} catch (Throwable e) {
		}
	}

	// the join's search: inquiry, then a service search on each phone found until one offers the UUID
	private static class Finder implements DiscoveryListener {

		private DiscoveryAgent agent;
		private Vector devices = new Vector();
		private int search = -1;
		private String url;
		private boolean done;
		private boolean cancelled;

		Finder(DiscoveryAgent agent) {
			this.agent = agent;
		}

		String find(UUID uuid) throws Exception {
			if (!agent.startInquiry(DiscoveryAgent.GIAC, this)) {
				throw new Exception();
			}
			await();
			for (int i = 0; i < devices.size() && url == null; i++) {
				search = agent.searchServices(null, new UUID[] { uuid }, (RemoteDevice) devices.elementAt(i), this);
				await();
			}
			if (url == null) {
				throw new Exception();
			}
			return url;
		}

		private synchronized void await() throws Exception {
			while (!done && !cancelled) {
				wait();
			}
			done = false;
			if (cancelled) {
				throw new Exception();
			}
		}

		void cancel() {
			synchronized (this) {
				cancelled = true;
				notifyAll();
			}
			agent.cancelInquiry(this);
			if (search >= 0) {
				agent.cancelServiceSearch(search);
			}
		}

		public void deviceDiscovered(RemoteDevice device, DeviceClass deviceClass) {
			devices.addElement(device);
		}

		public void servicesDiscovered(int transaction, ServiceRecord[] records) {
			for (int i = 0; i < records.length && url == null; i++) {
				url = records[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
			}
		}

		public synchronized void inquiryCompleted(int type) {
			done = true;
			notifyAll();
		}

		public synchronized void serviceSearchCompleted(int transaction, int code) {
			done = true;
			notifyAll();
		}
	}
}
