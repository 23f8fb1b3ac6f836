import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Resources of the jar and the record stores. Every store call opens the store by name, does its
 * work and closes it; a RecordStoreException is swallowed (getRecord then returns null).
 */
public final class DataStore {

	// null where there is no such resource
	public static DataInputStream openResource(String path) {
		try {
			final InputStream stream = DataStore.class.getResourceAsStream(path);
			if (stream != null) {
				return new DataInputStream(stream);
			}
		} catch (Exception ex) {
		}
		return null;
	}

	public static boolean recordStoreExists(String name) {
		final String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals(name)) {
				return true;
			}
		}
		return false;
	}

	public static void createRecordStore(String name) {
		try {
			RecordStore.openRecordStore(name, true).closeRecordStore();
		} catch (RecordStoreException ex) {
		}
	}

	// on a fresh store the records get the ids 1, 2, 3...
	public static void addRecord(String name, byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				store.addRecord(data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
	}

	public static byte[] getRecord(String name, int id) {
		byte[] data = null;
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				data = store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
		return data;
	}

	public static void setRecord(String name, int id, byte[] data) {
		try {
			final RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				store.setRecord(id, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (RecordStoreException ex) {
		}
	}
}
