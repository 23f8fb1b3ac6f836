/*
 * Drives the game's menus on an emulated Phone by key taps and checks the results through
 * reflection on the suite's own classes. Each test answers the sound prompt (screen 0), passes
 * screen 3 with a key and reaches the main menu (screen 4). The static helpers here do that walk,
 * move the cursor, and read or call into the game. Other test classes reuse them. Key taps reach
 * the game asynchronously, so most steps poll for a condition before going on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Main menu, Exit, Instructions, About, the sound prompt; and the helpers of Settings/Stats/RecordsTest. */
public class MenuTest {

	/**
	 * JUnit builds a new instance for each test, so each test starts its own Phone and MIDlet.
	 */
	private final Phone phone = new Phone();

	@After
	public void end() throws Exception {
		// Ends the MIDlet after each test, as the phone does on exit, so no game is left running
		// into the next test.
		Phone.midlet().destroyApp(true);
	}

	/** Waits for a game's canvas other than old (Phone.screen() fails while there is none). */
	static void waitForGame(Phone phone, Object old) {
		// The identity check against old means a restart is seen only once a new Dice canvas has
		// replaced the old one; with old null, any Dice canvas will do.
		phone.waitFor("the game's canvas", 5000,
				() -> phone.current() != old && phone.current() != null && phone.current().getClass().getName().equals("Dice"));
	}

	/** From the start, the sound prompt answered with soundKey, to the main menu. */
	static void toMainMenu(Phone phone, int soundKey) {
		// Screen 0 is the sound prompt; soundKey answers it, and screen 3 then needs one more key
		// (KEY_5) before the main menu, screen 4.
		waitForGame(phone, null);
		phone.waitForScreen(0);
		phone.tap(soundKey);
		phone.waitForScreen(3);
		phone.tap(Phone.KEY_5);
		phone.waitForScreen(4);
	}

	static void restart(Phone phone) {
		// The canvas is captured before the restart so waitForGame can tell the freshly loaded one
		// from it.
		Object old = phone.current();
		phone.restart();
		waitForGame(phone, old);
	}

	static String[] items(Phone phone) {
		// The field is static and is read through the suite's class loader, so it gives the menu
		// of the running game instance.
		return (String[]) phone.get("GameScreen", "menuItems");
	}

	static int cursor(Phone phone) {
		// The value is read as a Number because its static type is not int; MultiplayerTest
		// compares it with a byte.
		return ((Number) phone.get("GameScreen", "selectedIndex")).intValue();
	}

	static void move(Phone phone, int key, int expected) {
		phone.tap(key);
		// A tap only queues the key, so this polls until the game has moved the cursor.
		phone.waitFor("cursor at " + expected, 3000, () -> cursor(phone) == expected);
	}

	/** Moves down (wrapping) to the entry that starts with label and selects it. */
	static void select(Phone phone, String label) {
		// Nine tries cover a full wrap of the seven main-menu entries. If the label is never
		// found, the left soft key still selects whatever entry the cursor is on.
		for (int i = 0; i < 9; i++) {
			int at = cursor(phone), n = items(phone).length;
			if (at < n && items(phone)[at].startsWith(label)) {
				break;
			}
			// At the last entry the expected cursor wraps to 0; for example, at 6 of 7 entries the
			// next cursor is 0.
			move(phone, Phone.DOWN, at + 1 < n ? at + 1 : 0);
		}
		phone.tap(Phone.SOFT_LEFT);
	}

	static Object field(Object target, String name) {
		try {
			// getDeclaredField looks only at the runtime class itself, so an inherited field is
			// not found and ends in IllegalStateException.
			Field f = target.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	static Object records(Phone phone) {
		return field(field(phone.current(), "menus"), "records");
	}

	/** Calls a method of the running game's GameRecords, under the game loop's lock. */
	static Object call(Phone phone, String method, Object... args) throws Exception {
		Object records = records(phone);
		for (Method m : records.getClass().getMethods()) {
			// Methods are matched only by name and argument count; Method.invoke unboxes each
			// argument, so a byte parameter needs a Byte, which is why callers pass (byte) casts.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				synchronized (phone.current()) {
					return m.invoke(records, args);
				}
			}
		}
		throw new NoSuchMethodException(method);
	}

	@Test
	public void upAndDownWrapAndEachEntryOpensItsScreenAndBackReturns() {
		toMainMenu(phone, Phone.SOFT_LEFT);
		String[] entries = { "Challenge", "Play it Now", "Multiplayer", "Stats", "Settings", "Instructions", "About" };
		assertEquals(Arrays.asList(entries), Arrays.asList(items(phone)));
		// From the first entry, UP wraps to the last (6), and DOWN from there wraps back to 0.
		move(phone, Phone.UP, 6);
		move(phone, Phone.DOWN, 0);
		// Each entry's screen number, in the same order as entries; the right soft key leads back
		// to the main menu from each.
		int[] screens = { 5, 6, 7, 11, 8, 13, 14 };
		for (int i = 0; i < entries.length; i++) {
			select(phone, entries[i]);
			phone.waitForScreen(screens[i]);
			phone.tap(Phone.SOFT_RIGHT);
			phone.waitForScreen(4);
		}
	}

	@Test
	public void rightSoftKeyOnTheMainMenuEndsTheMidlet() {
		toMainMenu(phone, Phone.SOFT_LEFT);
		// The canvas is kept so its running flag can still be read after the MIDlet has ended.
		Object dice = phone.current();
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("the MIDlet to end", 5000,
				() -> Phone.midlet() == null || !Phone.midlet().midlet.getClass().getName().equals("GameMIDlet"));
		assertEquals(Boolean.FALSE, field(dice, "running"));
	}

	@Test
	public void instructionsPageByElevenLinesAndAboutShowsTheJadVersion() throws Exception {
		toMainMenu(phone, Phone.SOFT_LEFT);
		select(phone, "Instructions");
		phone.waitForScreen(13);
		assertEquals("the first page", 0, cursor(phone));
		// Each key in the Instructions screen moves the cursor a page of 11 lines: 0, 11, 22 and
		// back.
		move(phone, Phone.DOWN, 11);
		move(phone, Phone.DOWN, 22);
		move(phone, Phone.UP, 11);
		move(phone, Phone.UP, 0);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
		select(phone, "About");
		phone.waitForScreen(14);
		assertEquals("the first line", 0, cursor(phone));
		// The 15 characters of "MIDlet-Version:" are cut off; get() fails the test if the JAD has
		// no such line.
		String version = Files.readAllLines(Paths.get(System.getProperty("game.jad", "target/game.jad"))).stream()
				.filter(l -> l.startsWith("MIDlet-Version:")).findFirst().get().substring(15).trim();
		assertTrue(version + " in " + Arrays.toString(items(phone)), Arrays.asList(items(phone)).contains(version));
	}

	@Test
	public void rightSoftKeyOnTheSoundPromptTurnsSoundOff() {
		waitForGame(phone, null);
		phone.waitForScreen(0);
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(3);
		phone.tap(Phone.STAR); // any key: the soft key's No is not carried into the main menu
		phone.waitForScreen(4);
		// Waits a moment and then checks that the main menu is still shown, so no carried-over key
		// has acted on it.
		Phone.sleep(500);
		assertEquals(4, phone.screen());
		assertFalse("sfxOn", (Boolean) phone.get("GameScreen", "sfxOn"));
		assertFalse("musicOn", (Boolean) phone.get("GameScreen", "musicOn"));
		assertFalse("soundEnabled", (Boolean) phone.get("SoundEffects", "soundEnabled"));
	}
}
