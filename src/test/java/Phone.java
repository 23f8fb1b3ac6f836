import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEButton;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The game on MicroEmulator's headless phone, in this JVM: the suite is loaded from the built JAD
 * and jar (system property game.jad, else target/game.jad) in its own class loader, as a phone
 * loads it, and its MIDlet is started. Record stores live in memory for this Phone's life and are
 * kept across {@link #restart()}.
 */
public final class Phone {

	public static final int SOFT_LEFT = -6, SOFT_RIGHT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4,
			FIRE = -5, KEY_5 = '5', STAR = '*', POUND = '#';

	private final Common emulator;

	/** Starts the phone and the game's MIDlet. */
	public Phone() {
		try {
			Field f = Headless.class.getDeclaredField("emulator");
			f.setAccessible(true);
			emulator = (Common) f.get(new Headless());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		String jad = System.getProperty("game.jad", "target/game.jad");
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", jad)),
				new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
		emulator.initMIDlet(true);
	}

	/**
	 * Ends the game as the phone does (destroyApp(true)) and starts the suite again, freshly loaded
	 * (new classes, so new statics), on the same record stores.
	 */
	public void restart() {
		emulator.initMIDlet(true);
	}

	/** The running MIDlet's access, or null. */
	public static MIDletAccess midlet() {
		return MIDletBridge.getMIDletAccess();
	}

	/** The current Displayable of the running MIDlet, or null. */
	public Displayable current() {
		DisplayAccess da = display();
		return da == null ? null : da.getCurrent();
	}

	private static DisplayAccess display() {
		MIDletAccess ma = MIDletBridge.getMIDletAccess();
		return ma == null ? null : ma.getDisplayAccess();
	}

	/** Presses a key (a key code as above) as the device's keypad does. */
	public void press(int keyCode) {
		input().buttonPressed(button(keyCode), '\0');
	}

	/** Releases a key; the device delivers the release 50 ms later. */
	public void release(int keyCode) {
		input().buttonReleased(button(keyCode), '\0');
	}

	/**
	 * Presses and releases a key, and gives the game time to see both. The key is not held: a held
	 * key repeats after the game's delay.
	 */
	public void tap(int keyCode) {
		press(keyCode);
		release(keyCode);
		sleep(200);
	}

	/** The phone's interrupt, as MicroEmulator's window does when iconified: pauseApp(). */
	public void pause() {
		midlet().pauseApp();
	}

	/** The end of the interrupt, as when the window is restored: startApp(). */
	public void resume() throws Exception {
		midlet().startApp();
	}

	/** Waits up to timeoutMillis for the condition, polling; fails with what was awaited. */
	public void waitFor(String what, long timeoutMillis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what + "; current: " + current());
			}
			sleep(50);
		}
	}

	/** The game's screen number (Dice.getState()). */
	public int screen() {
		Object dice = current();
		return dice == null || !dice.getClass().getName().equals("Dice") ? -1 : ((Number) call(dice, "getState")).intValue();
	}

	/** A class of the running game, from the suite's own class loader. */
	public Class<?> game(String className) {
		try {
			return current().getClass().getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** A static field of one of the game's classes. */
	public Object get(String className, String field) {
		try {
			Field f = game(className).getDeclaredField(field);
			f.setAccessible(true);
			return f.get(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets a static field of one of the game's classes. */
	public void set(String className, String field, Object value) {
		try {
			Field f = game(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls a method without arguments on a game object. */
	public static Object call(Object target, String method) {
		try {
			java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
			m.setAccessible(true);
			return m.invoke(target);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Waits until the game shows the given screen. */
	public void waitForScreen(int screen) {
		waitFor("screen " + screen, 5000, () -> screen() == screen);
	}

	private static J2SEInputMethod input() {
		return (J2SEInputMethod) DeviceFactory.getDevice().getInputMethod();
	}

	private static J2SEButton button(int keyCode) {
		for (Iterator<?> it = DeviceFactory.getDevice().getButtons().iterator(); it.hasNext();) {
			J2SEButton b = (J2SEButton) it.next();
			if (b.getKeyCode() == keyCode) {
				return b;
			}
		}
		throw new IllegalArgumentException("no key " + keyCode);
	}

	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
