/*
 * Plays numbered MIDI or WAV resources through MMAPI players and drives vibration, keeping both
 * switches in the record store "GameEffect" (record 1 for sound, record 2 for vibration). A play
 * request stores its index, loop flag and mode in static fields and starts a new thread on the
 * single instance. run() then stops what is playing, releases the current players of both kinds,
 * creates or reuses the requested player and starts it. The constructor must run before any other
 * call, because it sizes the arrays and sets the instance used for loading resources and starting
 * threads.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundEffects implements Runnable {

	private static SoundEffects instance;
	private static boolean soundEnabled = true;
	private static boolean vibrateEnabled = true;
	private static Player[] players;
	/**
	 * Index of the current WAV and MIDI player, or -1 when there is none; run() leaves at most one
	 * of the two set.
	 */
	private static int wavIndex = -1;
	private static int midiIndex = -1;
	private static int pendingIndex;
	private static boolean loop;
	/**
	 * Mode of each index's last request: 0 for MIDI and 1 for WAV. It picks the file extension and
	 * decides which current index stopPlayback checks.
	 */
	private static byte[] playModes;
	/**
	 * Set by startPlayback and cleared first thing in run(), so a new request sleeps in 100 ms
	 * steps until the previous playback thread has started.
	 */
	private static boolean busy = false;
	private static Display display;

	protected SoundEffects(final short count, final Display display) {
		SoundEffects.players = new Player[count];
		SoundEffects.display = display;
		SoundEffects.playModes = new byte[count];
		loadSettings();
		SoundEffects.instance = this;
	}

	/**
	 * Creates the MIDI player ahead of time, so run() finds it non-null and skips creating it.
	 */
	public static void preload(final int index) {
		createPlayer(index, (byte) 0);
	}

	private static void createPlayer(final int index, final byte mode) {
		try {
			switch (mode) {
				case 0:
					// Resources are named by index, such as /3.mid. Any failure is swallowed and
					// leaves the slot unchanged.
					players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".mid").toString()), "audio/midi");
					return;
				case 1:
					players[index] = Manager.createPlayer(instance.getClass().getResourceAsStream(new StringBuffer("/").append(index).append(".wav").toString()), "audio/x-wav");
			}
		} catch (Exception ex) {
		}
	}

	private static void stopPlayer(final Player player) throws Exception {
		if (player != null && player.getState() != Player.CLOSED) {
			player.stop();
		}
	}

	private static void releasePlayer(final Player player) throws Exception {
		if (player != null && player.getState() != Player.CLOSED) {
			player.deallocate();
		}
	}

	public static synchronized void playSound(final int index, final boolean looping) {
		if (SoundEffects.soundEnabled) {
			startPlayback(index, looping, (byte) 0);
		}
	}

	private static synchronized void startPlayback(final int index, final boolean looping, final byte mode) {
		if (SoundEffects.soundEnabled) {
			try {
				while (SoundEffects.busy) {
					Thread.sleep(100L);
				}
				SoundEffects.busy = true;
				SoundEffects.loop = looping;
				SoundEffects.pendingIndex = index;
				SoundEffects.playModes[index] = mode;
				new Thread(instance).start();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Stops the player only when the index is the current one for its mode; any other index is
	 * left alone.
	 */
	private static synchronized void stopPlayback(final int index) {
		try {
			switch (SoundEffects.playModes[index]) {
				case 0:
					if (SoundEffects.midiIndex == index) {
						stopPlayer(SoundEffects.players[SoundEffects.midiIndex]);
					}
					break;
				case 1:
					if (SoundEffects.wavIndex == index) {
						stopPlayer(SoundEffects.players[SoundEffects.wavIndex]);
					}
					break;
			}
		} catch (Exception ex) {
		}
	}

	public static void stopAll() {
		for (int i = 0; i < SoundEffects.players.length; ++i) {
			if (SoundEffects.players[i] != null) {
				stopPlayback(i);
			}
		}
	}

	public static void vibrate() {
		if (SoundEffects.vibrateEnabled) {
			try {
				SoundEffects.display.vibrate(500);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * On first run this creates the store with two records set to 1, so both effects start
	 * enabled. Otherwise it reads the stored bytes and writes them back through the setters.
	 */
	private static void loadSettings() {
		if (DataStore.recordStoreExists("GameEffect")) {
			final byte[] sound = DataStore.getRecord("GameEffect", 1);
			final byte[] vibrate = DataStore.getRecord("GameEffect", 2);
			setSoundEnabled(sound[0] != 0);
			setVibrationEnabled(vibrate[0] != 0);
		} else {
			DataStore.createRecordStore("GameEffect");
			DataStore.addRecord("GameEffect", new byte[] { 1 });
			DataStore.addRecord("GameEffect", new byte[] { 1 });
		}
	}

	/**
	 * Saves the setting first, then updates the flag; disabling also stops every player.
	 */
	public static void setSoundEnabled(final boolean enabled) {
		DataStore.setRecord("GameEffect", 1, new byte[] { (byte) (enabled ? 1 : 0) });
		SoundEffects.soundEnabled = enabled;
		if (!enabled) {
			stopAll();
		}
	}

	public static boolean isVibrationEnabled() {
		return SoundEffects.vibrateEnabled;
	}

	public static void setVibrationEnabled(final boolean enabled) {
		DataStore.setRecord("GameEffect", 2, new byte[] { (byte) (enabled ? 1 : 0) });
		SoundEffects.vibrateEnabled = enabled;
	}

	public static int getPendingIndex() {
		return SoundEffects.pendingIndex;
	}

	@Override
	public synchronized void run() {
		try {
			SoundEffects.busy = false;
			stopAll();
			switch (SoundEffects.playModes[SoundEffects.pendingIndex]) {
				case 0:
					if (SoundEffects.wavIndex != -1) {
						stopPlayer(SoundEffects.players[SoundEffects.wavIndex]);
						releasePlayer(SoundEffects.players[SoundEffects.wavIndex]);
						SoundEffects.wavIndex = -1;
					}
					if (SoundEffects.midiIndex != -1) {
						stopPlayer(SoundEffects.players[SoundEffects.midiIndex]);
						releasePlayer(SoundEffects.players[SoundEffects.midiIndex]);
					}
					SoundEffects.midiIndex = SoundEffects.pendingIndex;
					break;
				case 1:
					if (SoundEffects.wavIndex != -1) {
						stopPlayer(SoundEffects.players[SoundEffects.wavIndex]);
						releasePlayer(SoundEffects.players[SoundEffects.wavIndex]);
					}
					if (SoundEffects.midiIndex != -1) {
						stopPlayer(SoundEffects.players[SoundEffects.midiIndex]);
						releasePlayer(SoundEffects.players[SoundEffects.midiIndex]);
						SoundEffects.midiIndex = -1;
					}
					SoundEffects.wavIndex = SoundEffects.pendingIndex;
					break;
			}
			if (SoundEffects.players[SoundEffects.pendingIndex] == null || SoundEffects.players[SoundEffects.pendingIndex].getState() == Player.CLOSED) {
				createPlayer(SoundEffects.pendingIndex, SoundEffects.playModes[SoundEffects.pendingIndex]);
			}
			if (SoundEffects.players[SoundEffects.pendingIndex] == null) {
				return;
			}
			if (SoundEffects.players[SoundEffects.pendingIndex].getState() != Player.PREFETCHED) {
				SoundEffects.players[SoundEffects.pendingIndex].prefetch();
			}
			if (SoundEffects.loop) {
				SoundEffects.players[SoundEffects.pendingIndex].setLoopCount(-1);
			} else {
				SoundEffects.players[SoundEffects.pendingIndex].setLoopCount(1);
			}
			SoundEffects.players[SoundEffects.pendingIndex].start();
		} catch (Exception ex) {
		}
	}
}
