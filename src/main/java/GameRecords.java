import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The records kept across restarts, all in record 1 of the store "GameRecords": the best level
 * per puzzle (4 bytes), the play time (long, ms), the total score (int), the 15 high scores (int
 * + UTF name each) and the wins and losses per puzzle (int pairs). Also the font tables that
 * GameScreen hands to TextDrawer.
 */
public final class GameRecords {

	private static final String STORE = "GameRecords";
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789 .,:!?'-+%&()#*^_/";
	private static final String DIGITS = "0123456789-";
	private static final String DEFAULT_NAME = "AAAAA";

	public static final String fontCharsLarge = CHARS;
	public static final String fontCharsSmall = CHARS;
	public static final String fontCharsBold = CHARS;
	public static final String fontCharsTitle = CHARS;
	public static final String fontCharsDigits = DIGITS;
	public static final byte[] fontWidthsLarge = widths(CHARS, 8, 6, 2);
	public static final byte[] fontWidthsSmall = widths(CHARS, 5, 4, 2);
	public static final byte[] fontWidthsBold = widths(CHARS, 6, 5, 3);
	public static final byte[] fontWidthsTitle = widths(CHARS, 9, 8, 4);
	public static final byte[] fontWidthsDigits = widths(DIGITS, 5, 5, 3);
	public static final byte[] fontWidthsLabel = widths(DIGITS, 6, 6, 4);

	// entries per high-score table
	public static int highScoresPerTable = 5;

	public int[] highScores = new int[15];
	public String[] highScoreNames = new String[15];
	private byte[] best;
	private long playTime;
	private int totalScore;
	private int[] wins;
	private int[] losses;
	private int submitted;

	public GameRecords() {
		setDefaults();
		if (DataStore.recordStoreExists(STORE)) {
			try {
				final DataInputStream in = new DataInputStream(new ByteArrayInputStream(DataStore.getRecord(STORE, 1)));
				in.readFully(best);
				playTime = in.readLong();
				totalScore = in.readInt();
				for (int i = 0; i < 15; i++) {
					highScores[i] = in.readInt();
					highScoreNames[i] = in.readUTF();
				}
				for (int i = 0; i < 3; i++) {
					wins[i] = in.readInt();
					losses[i] = in.readInt();
				}
			} catch (Exception ex) {
			}
		} else {
			DataStore.createRecordStore(STORE);
			DataStore.addRecord(STORE, pack());
		}
	}

	// uppercase letters get upper pixels, lowercase letters and digits lower, the rest other
	private static byte[] widths(String chars, int upper, int lower, int other) {
		final byte[] result = new byte[chars.length()];
		for (int i = 0; i < result.length; i++) {
			final char c = chars.charAt(i);
			result[i] = (byte) (c >= 'A' && c <= 'Z' ? upper : (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') ? lower : other);
		}
		return result;
	}

	private void setDefaults() {
		for (int i = 0; i < 15; i++) {
			highScores[i] = 0;
			highScoreNames[i] = DEFAULT_NAME;
		}
		best = new byte[4];
		playTime = 0;
		totalScore = 0;
		wins = new int[3];
		losses = new int[3];
	}

	private byte[] pack() {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.write(best);
			out.writeLong(playTime);
			out.writeInt(totalScore);
			for (int i = 0; i < 15; i++) {
				out.writeInt(highScores[i]);
				out.writeUTF(highScoreNames[i]);
			}
			for (int i = 0; i < 3; i++) {
				out.writeInt(wins[i]);
				out.writeInt(losses[i]);
			}
		} catch (IOException ex) {
		}
		return bytes.toByteArray();
	}

	// writes all the values, the ones only set in memory too
	private void persist() {
		DataStore.setRecord(STORE, 1, pack());
	}

	public final byte getBest(byte puzzle) {
		return best[puzzle];
	}

	public final void setBest(byte puzzle, byte level) {
		best[puzzle] = level;
	}

	public final void save(byte puzzle) {
		persist();
	}

	public final long getPlayTime() {
		return playTime;
	}

	public final void setPlayTime(long ms) {
		playTime = ms;
		persist();
	}

	public final int getTotalScore() {
		return totalScore;
	}

	public final void setTotalScore(int total) {
		totalScore = total;
		persist();
	}

	public final void submitScore(int score) {
		submitted = score;
	}

	// puts the submitted score into the table of puzzle (0..2) below the entries it does not beat
	public final void addHighScore(String name, int puzzle) {
		int i = puzzle * 5 + 4;
		for (; i > puzzle * 5 && submitted > highScores[i - 1]; i--) {
			highScores[i] = highScores[i - 1];
			highScoreNames[i] = highScoreNames[i - 1];
		}
		highScores[i] = submitted;
		highScoreNames[i] = name;
		persist();
	}

	public final int getWins(byte puzzle) {
		return wins[puzzle];
	}

	public final void setWins(byte puzzle, int count) {
		wins[puzzle] = count;
	}

	public final int getLosses(byte puzzle) {
		return losses[puzzle];
	}

	public final void setLosses(byte puzzle, int count) {
		losses[puzzle] = count;
	}

	// the round's result is already counted (setWins / setLosses): these persist it
	public final void addWin(byte puzzle) {
		persist();
	}

	public final void addRound(byte puzzle) {
		persist();
	}

	public final void clearRecords() {
		setDefaults();
		persist();
	}
}
