import javax.bluetooth.LocalDevice;

/**
 * Whether the phone has a JSR-82 stack. Loads where javax.bluetooth is absent: the API is touched only
 * after Class.forName has found it.
 */
public final class BluetoothCheck {

	static boolean isSupported() {
		try {
			Class.forName("javax.bluetooth.LocalDevice");
			return hasStack();
		} catch (Throwable e) {
			return false;
		}
	}

	// a stack that is only switched off (BluetoothStateException, an IOException) still counts:
	// host/join then ask to turn Bluetooth on
	private static boolean hasStack() {
		try {
			LocalDevice.getLocalDevice();
			return true;
		} catch (Throwable e) {
			return e instanceof java.io.IOException;
		}
	}
}
