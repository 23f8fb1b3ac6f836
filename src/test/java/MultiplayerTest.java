/*
 * Tests the game's two-phone play against a second NetworkClient in this same JVM. Each side runs
 * on its own BlueCove emulator device: the game's threads use the default stack A, and the test
 * thread and the Peer client use B. A Peer turns every callback into a queue entry, and the test
 * reads that queue to await connection states or the next message of a given type. Meanwhile it
 * drives the game with keys and reads its menu state by reflection. One Phone serves all the
 * tests: it is started once, restarted before each test, and its network link is closed after
 * each.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Common;
import org.microemu.app.classloader.ExtensionsClassLoader;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two-phone play: the game (Phone, BlueCove emulator device A, the default stack of the game's threads)
 * and the other phone, a second emulator device B in this JVM speaking through the game's NetworkClient.
 */
public class MultiplayerTest {

	/**
	 * Stack ids of the two emulated devices, made once for the class; the Phone is shared across
	 * tests and restarted in mainMenu.
	 */
	private static Object idA, idB;
	private static Phone phone;
	/**
	 * A new Peer for each test; other is set only by the test that connects two Peers.
	 */
	private Peer peer = new Peer(), other;

	/** A NetworkClient on a device of its own that records what it hears (a state, or a message). */
	static class Peer extends NetworkClient implements GameListener {
		/**
		 * Filled on the client's own thread in notifyState and drained by the test thread, hence a
		 * blocking queue.
		 */
		final BlockingQueue<Object> heard = new LinkedBlockingQueue<>();
		/**
		 * Taken at construction; set id before host or join to put the Peer on the other device.
		 */
		Object id = idB;

		public void run() {
			// BlueCove stack ids are per thread, so the client's thread must be bound to its
			// device before the inherited run does any Bluetooth work.
			BlueCoveImpl.setThreadBluetoothStackID(id);
			super.run();
		}

		public void notifyState(int state, byte[] data) {
			// State 4 carries a message, kept as its bytes; every other state is kept as an
			// Integer, so queue entries are one or the other.
			heard.add(state == 4 ? (Object) data : (Object) state);
		}

		Object next() throws InterruptedException {
			Object o = heard.poll(10, TimeUnit.SECONDS);
			assertTrue("the peer heard nothing", o != null);
			return o;
		}

		void await(int state) throws InterruptedException {
			// Messages before the awaited state are skipped, but any other state fails the test;
			// for example, await(3) after join passes over earlier messages.
			for (Object o = next(); !Integer.valueOf(state).equals(o); o = next()) {
				assertTrue("state " + o + " while awaiting " + state, o instanceof byte[]);
			}
		}

		/** The next message of this type; other types (cursor, keep-alive) are skipped. */
		byte[] message(int type) throws InterruptedException {
			for (Object o = next();; o = next()) {
				assertTrue("state " + o + " while awaiting message " + type, o instanceof byte[]);
				// The first byte of a message is its type.
				if (((byte[]) o)[0] == type) {
					return (byte[]) o;
				}
			}
		}

		/**
		 * The peer draws nothing and takes no keys, so the rest of GameListener does nothing.
		 */
		public void enterScreen() {}
		public void show() {}
		public void interrupt() {}
		public void resume() {}
		public void tick() {}
		public void paint(SpriteDrawer drawer) {}
		public void keyPressed(int keyCode) {}
		public void keyReleased() {}
	}

	@BeforeClass
	public static void twoDevices() throws Exception {
		File props = File.createTempFile("bluecove", ".properties");
		props.deleteOnExit();
		// Device inquiry is shortened to 1 with no random delay, and the property is set before
		// any emulator device is made.
		Files.write(props.toPath(), "deviceInquiryDuration=1\ndeviceInquiryRandomDelay=false\n".getBytes());
		System.setProperty("bluecove.emulator.properties", props.getPath());
		Thread a = new Thread(() -> {
			try {
				// useThreadLocalEmulator gives the calling thread a device of its own, so A is
				// made on a separate thread; the join ensures idA is set before the test thread
				// makes B for itself.
				EmulatorTestsHelper.useThreadLocalEmulator();
				idA = BlueCoveImpl.getThreadBluetoothStackID();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		});
		a.start();
		a.join();
		EmulatorTestsHelper.useThreadLocalEmulator();
		idB = BlueCoveImpl.getThreadBluetoothStackID();
	}

	@Before
	public void mainMenu() {
		// The test thread speaks as B, while threads without an id of their own, the game's, fall
		// back to A.
		BlueCoveImpl.setThreadBluetoothStackID(idB);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(idA);
		if (phone == null) {
			phone = new Phone();
		} else {
			phone.restart();
		}
		phone.waitFor("the game", 5000, () -> phone.current() != null);
		phone.waitForScreen(0);
		// The right soft key answers the sound prompt with sound off.
		key(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		key(Phone.KEY_5);
		phone.waitForScreen(4);
	}

	@After
	public void closeAll() {
		peer.close();
		if (other != null) {
			other.close();
		}
		// Restores the default that bluetoothOffAsksToTurnItOn clears, before the game's client is
		// closed.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(idA);
		try {
			// getInstance is static on the game's own NetworkClient class, loaded through the
			// suite's class loader.
			Phone.call(phone.game("NetworkClient").getMethod("getInstance").invoke(null), "close");
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		} catch (LinkageError e) {
			// a phone without javax.bluetooth has no link
		}
	}

	/** Presses and at once releases a key (no auto-repeat), then lets the game see it. */
	private void key(int code) {
		phone.press(code);
		phone.release(code);
		Phone.sleep(400);
	}

	private void multiplayerMenu() {
		// selectedIndex is a byte, so it is compared with a boxed byte; Integer 2 would never
		// equal it. Index 2 is Multiplayer, and nine presses cover a wrap.
		for (int i = 0; i < 9 && !phone.get("GameScreen", "selectedIndex").equals((byte) 2); i++) {
			key(Phone.DOWN);
		}
		key(Phone.FIRE);
		phone.waitForScreen(7);
	}

	private void waitMode(int mode, String text) {
		// menuMode values as these tests show them: 0 Host/Join, 1 host's puzzle choice, 2
		// guest's, 3 waiting, 4 connecting, 5 no Bluetooth support, 6 disconnected, 7 Bluetooth
		// off.
		phone.waitFor("menuMode " + mode, 5000, () -> ((Number) phone.get("GameScreen", "menuMode")).intValue() == mode);
		if (text != null) {
			// Entries are joined with spaces and trimmed, so padding or empty entries at the ends
			// do not matter.
			assertEquals(text, String.join(" ", (String[]) phone.get("GameScreen", "menuItems")).trim());
		}
	}

	private Object board(String field) {
		return phone.get("GameBoard", field);
	}

	private void hostAndLetThePeerJoin() throws InterruptedException {
		multiplayerMenu();
		waitMode(0, "Host a game Join a game");
		key(Phone.FIRE);
		waitMode(3, "Wait for an Opponent");
		assertTrue(peer.join("", peer));
		// State 3 is the connection being made; the game then moves from waiting to the host's
		// puzzle choice.
		peer.await(3);
		waitMode(1, "Rotate Jewels Search for the Pattern Get the Sequence");
	}

	/** The host's pick reaches the guest, and the set-up exchange ends with the host's key at stage 17. */
	private void pickAndStartTheRound() throws InterruptedException {
		key(Phone.FIRE);
		// The pick goes out as a one-byte message of type 2; the chosen index travels earlier, in
		// type 1 cursor messages.
		assertArrayEquals(new byte[] { 2 }, peer.message(2));
		phone.waitForScreen(15);
		assertEquals((byte) 2, board("mode"));
		assertEquals((byte) 0, board("puzzle"));
		// the guest's side of the set-up: board built, host's board received
		peer.send((byte) 4, new byte[] { 11 });
		assertEquals(109, peer.message(5).length);
		peer.send((byte) 4, new byte[] { 2, 0, 0 });
		phone.waitFor("stage 17", 5000, () -> Tables.state(phone, "stage") == 17);
		key(Phone.FIRE); // the key that ends the set-up (stage 17) reaches the guest
		assertArrayEquals(new byte[] { 2 }, peer.message(2));
	}

	@Test
	public void gameHostsPicksPlaysAndExitsWithThePeer() throws Exception {
		Tables.fill(phone);
		hostAndLetThePeerJoin();
		key(Phone.DOWN);
		// A cursor move is a type 1 message carrying the new index: DOWN gives 1 and UP gives 0
		// again, so puzzle 0 is picked.
		assertArrayEquals(new byte[] { 1, 1 }, peer.message(1));
		key(Phone.UP);
		assertArrayEquals(new byte[] { 1, 0 }, peer.message(1));
		pickAndStartTheRound();
		// the round: keep-alives both ways; the guest's penalty (500) empties the host's time: a win
		assertArrayEquals(new byte[] { 12, 0, 1 }, peer.message(12));
		peer.send((byte) 4, new byte[] { 12, 1, 1 });
		peer.send((byte) 4, new byte[] { 4, 1, 1, 1, (byte) 0xF4 });
		// Type 4 messages are drained until the all-zero one arrives.
		while (!Arrays.equals(new byte[] { 4, 0, 0, 0, 0 }, peer.message(4))) {
		}
		phone.waitFor("the results", 10000, () -> phone.screen() == 11);
		assertTrue(String.join("|", (String[]) phone.get("GameScreen", "menuItems")).contains("Win 1 : 0 Lose"));
		// "Again" brings both phones back to the puzzle choice
		key(Phone.SOFT_LEFT);
		// "Again" sends type 18; "Exit" below sends type 13, and the peer then hears state 2 as
		// the link ends.
		assertArrayEquals(new byte[] { 18 }, peer.message(18));
		waitMode(1, "Rotate Jewels Search for the Pattern Get the Sequence");
		// "Exit" in the next round brings both to the main menu
		pickAndStartTheRound();
		key(Phone.SOFT_RIGHT);
		assertArrayEquals(new byte[] { 13 }, peer.message(13));
		peer.await(2);
		phone.waitForScreen(4);
	}

	@Test
	public void gameJoinsAndFollowsTheHost() throws Exception {
		Tables.fill(phone);
		// The Peer hosts on B and waits for state 0 before the game's DOWN and FIRE pick "Join a
		// game".
		assertTrue(peer.host(1, "", peer));
		peer.await(0);
		multiplayerMenu();
		key(Phone.DOWN);
		key(Phone.FIRE);
		waitMode(4, "Connecting Host...");
		peer.await(3);
		waitMode(2, "Rotate Jewels Search for the Pattern Get the Sequence");
		// The host's cursor message moves the game's cursor to 2, and the pick then starts puzzle
		// 2.
		peer.send((byte) 4, new byte[] { 1, 2 });
		phone.waitFor("the host's cursor", 5000, () -> phone.get("GameScreen", "selectedIndex").equals((byte) 2));
		peer.send((byte) 4, new byte[] { 2 });
		phone.waitForScreen(15);
		assertEquals((byte) 2, board("mode"));
		assertEquals((byte) 2, board("puzzle"));
		// As guest, the game answers the start with its own type 11 message.
		assertArrayEquals(new byte[] { 11 }, peer.message(11));
		peer.send((byte) 4, new byte[] { 18 });
		phone.waitForScreen(7);
		waitMode(2, null);
		peer.send((byte) 4, new byte[] { 13 });
		phone.waitForScreen(4);
		peer.await(2);
	}

	@Test
	public void losingTheOtherPhoneShowsDisconnected() throws Exception {
		hostAndLetThePeerJoin();
		peer.close();
		// Closing the peer drops the link from the game's side, and the right soft key leads back
		// to Host/Join.
		waitMode(6, "Disconnected. Press any Key.");
		key(Phone.SOFT_RIGHT);
		waitMode(0, null);
	}

	// Bluetooth off: the game's threads get no stack, so getLocalDevice throws BluetoothStateException
	@Test
	public void bluetoothOffAsksToTurnItOn() {
		// With no default stack, the game's threads have no device, so Host and Join both end in
		// mode 7.
		BlueCoveImpl.setDefaultThreadBluetoothStackID(null);
		multiplayerMenu();
		waitMode(0, null);
		key(Phone.FIRE);
		waitMode(7, "Please turn on Bluetooth");
		key(Phone.SOFT_RIGHT);
		waitMode(0, null);
		key(Phone.DOWN);
		key(Phone.FIRE);
		waitMode(7, "Please turn on Bluetooth");
	}

	// no JSR-82: the suite's class loader gets a parent that hides javax.bluetooth
	@Test
	public void handsetWithoutJsr82SaysSo() throws Exception {
		Field f = Common.class.getDeclaredField("extensionsClassLoader");
		f.setAccessible(true);
		Field i = Common.class.getDeclaredField("instance");
		i.setAccessible(true);
		Object common = i.get(null);
		Object extensions = f.get(common);
		// The new loader's parent refuses any javax.bluetooth class, so the restarted suite cannot
		// link to Bluetooth.
		f.set(common, new ExtensionsClassLoader(new java.net.URL[0], new ClassLoader(Common.class.getClassLoader()) {
			protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
				if (name.startsWith("javax.bluetooth.")) {
					throw new ClassNotFoundException(name);
				}
				return super.loadClass(name, resolve);
			}
		}));
		try {
			// mainMenu restarts the suite while the hiding loader is in place; the finally puts
			// the old loader back so later restarts load normally.
			mainMenu();
		} finally {
			f.set(common, extensions);
		}
		multiplayerMenu();
		waitMode(5, "Sorry, this handset does not support Bluetooth");
		key(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
	}

	@Test
	public void eachMessageArrivesWholeAndInOrder() throws Exception {
		other = new Peer();
		// other hosts on device A, and peer joins it from B, so two Peers talk with no game
		// involved.
		other.id = idA;
		assertTrue(other.host(1, "", other));
		other.await(0);
		assertTrue(peer.join("", peer));
		peer.await(3);
		other.await(3);
		// Sends 300 messages each way, of lengths 1 to 300, all queued before any is read.
		for (int n = 1; n <= 300; n++) {
			peer.send((byte) 4, payload(n));
			other.send((byte) 4, payload(-n));
		}
		for (int n = 1; n <= 300; n++) {
			assertArrayEquals(payload(n), (byte[]) other.next());
			assertArrayEquals(payload(-n), (byte[]) peer.next());
		}
		other.close();
		peer.await(2);
		// After other closes, peer hears state 2, and other hears nothing more within 500 ms.
		assertNull(other.heard.poll(500, TimeUnit.MILLISECONDS));
	}

	private static byte[] payload(int n) {
		byte[] data = new byte[Math.abs(n)];
		for (int k = 0; k < data.length; k++) {
			// Byte k is n*31+k cut to 8 bits; for example, payload(2) is {62, 63} and payload(-2)
			// is {-62, -61}, so the two directions differ.
			data[k] = (byte) (n * 31 + k);
		}
		return data;
	}
}
