/*
 * Drives the running game through the Phone harness to the Settings screen (screen 8) and checks
 * two settings. The vibration test flips the toggle and then checks three things: the SoundEffects
 * static flag, the two records of the emulator's "GameEffect" store, and the item's label after
 * restarts. The Clear Records test seeds a best level and a high score through reflective calls.
 * It then answers the confirmation No, then Yes, and checks that the data is still gone after a
 * restart. The running MIDlet is destroyed after each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Settings from the main menu: the Vibration toggle kept in "GameEffect" over restarts, and Clear Records. */
public class SettingsTest {

	/**
	 * JUnit 4 builds a new instance for each test method, so each test gets its own Phone.
	 */
	private final Phone phone = new Phone();

	@After
	public void end() throws Exception {
		Phone.midlet().destroyApp(true);
	}

	private void toSettings() {
		MenuTest.toMainMenu(phone, Phone.SOFT_LEFT);
		MenuTest.select(phone, "Settings");
		phone.waitForScreen(8);
	}

	private String vibrationItem() {
		// Index 2 is the vibration entry, whose label shows the current state.
		return MenuTest.items(phone)[2];
	}

	/** A record of the emulator's in-memory stores, which the game's DataStore uses too. */
	private static byte[] record(String store, int id) throws Exception {
		// With createIfNecessary false, a store that does not exist throws instead of being
		// created; the finally block closes the store on both paths.
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	private boolean flag(Object screen, String name) {
		return (Boolean) MenuTest.field(screen, name);
	}

	@Test
	public void vibrationOffIsStoredAndStaysOffOverTheNextStarts() throws Exception {
		toSettings();
		MenuTest.select(phone, "Vibration");
		// The label change is the only sign that the toggle was applied; it is polled for up to
		// 3000 ms.
		phone.waitFor("Vibration Off", 3000, () -> vibrationItem().equals("Vibration Off"));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitForScreen(4);
		// The flag and the records are checked only after Soft Right has left Settings for the
		// main menu (screen 4).
		assertEquals(Boolean.FALSE, phone.get("SoundEffects", "vibrateEnabled"));
		assertArrayEquals("sound", new byte[] { 1 }, record("GameEffect", 1));
		assertArrayEquals("vibration", new byte[] { 0 }, record("GameEffect", 2));

		MenuTest.restart(phone);
		// This is read before any menu is visited, so the value comes from the store at start-up.
		assertEquals(Boolean.FALSE, phone.get("SoundEffects", "vibrateEnabled"));
		toSettings();
		assertEquals("Vibration Off", vibrationItem());

		MenuTest.restart(phone);
		MenuTest.toMainMenu(phone, Phone.SOFT_LEFT);
		assertEquals(Boolean.FALSE, phone.get("SoundEffects", "vibrateEnabled"));
	}

	@Test
	public void clearRecordsAsksFirstThenClearsForGood() throws Exception {
		MenuTest.waitForGame(phone, null);
		// what a won level and a Play it Now name entry do
		MenuTest.call(phone, "setBest", (byte) 0, (byte) 3);
		MenuTest.call(phone, "save", (byte) 0);
		MenuTest.call(phone, "submitScore", 900);
		MenuTest.call(phone, "addHighScore", "ROBIN", 0);
		toSettings();
		// The menus object is taken once, before selecting, so every later poll reads the same
		// confirmOpen and recordsCleared fields.
		Object screen = MenuTest.field(phone.current(), "menus");
		MenuTest.select(phone, "Clear Records");
		phone.waitFor("the confirmation", 3000, () -> flag(screen, "confirmOpen"));
		// Soft Right answers No, so the best level set above must still be 3.
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("the confirmation answered No", 3000, () -> !flag(screen, "confirmOpen"));
		assertEquals((byte) 3, MenuTest.call(phone, "getBest", (byte) 0));

		// Soft Left selects Clear Records again and reopens the confirmation.
		phone.tap(Phone.SOFT_LEFT);
		phone.waitFor("the confirmation", 3000, () -> flag(screen, "confirmOpen"));
		phone.tap(Phone.SOFT_LEFT);
		phone.waitFor("The record is cleared.", 3000, () -> flag(screen, "recordsCleared"));
		assertEquals((byte) 0, MenuTest.call(phone, "getBest", (byte) 0));
		phone.tap(Phone.SOFT_RIGHT);
		phone.waitFor("the message closed", 3000, () -> !flag(screen, "recordsCleared"));
		assertEquals(8, phone.screen());

		MenuTest.restart(phone);
		assertEquals((byte) 0, MenuTest.call(phone, "getBest", (byte) 0));
		assertEquals(0, ((int[]) MenuTest.field(MenuTest.records(phone), "highScores"))[0]);
	}
}
