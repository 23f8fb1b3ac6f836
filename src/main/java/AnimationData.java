/*
 * Holds animation, layout and level tables in flat parallel arrays that are filled from one binary
 * resource when the class initializes, plus sprite sequence tables that loadSprite fills on
 * demand. Variable-length lists are stored back to back and indexed by a start table: the entries
 * for item i run from start[i] up to start[i + 1], so each start table has one more slot than its
 * item count. drawGroup draws a static group of parts. drawAnimation draws the current step of an
 * animation and then advances its shared tick and step counters, while drawFrame draws any given
 * step without touching them.
 */
import java.io.DataInputStream;

public final class AnimationData {

	/**
	 * Indexed by image number and read after the animations; these sizes give the clip rectangles
	 * and the culling bounds for parts and pieces.
	 */
	public static final short[] imageWidths = new short[278];
	public static final short[] imageHeights = new short[278];
	public static final byte[] colorData = new byte[140];
	public static final short[] levelPassScores = new short[8];
	public static final byte[] levelJewelColors = new byte[8];
	public static final byte[] levelPatternPearls = new byte[8];
	public static final byte[] levelSequencePearls = new byte[8];
	public static final byte[] levelChestSteps = new byte[8];
	public static final byte[] levelRotateHelpTopics = new byte[8];
	public static final byte[] auxBytesJ = new byte[8];
	public static final byte[] levelChestHelpTopics = new byte[8];
	public static final byte[] auxBytesL = new byte[7];
	public static final short[] groupOffsetX = new short[19];
	public static final short[] groupOffsetY = new short[19];
	/**
	 * 20 slots for 19 groups: slot 19 is the end sentinel, so group 18's parts end at
	 * groupStart[19].
	 */
	public static final short[] groupStart = new short[20];
	/**
	 * Parallel part tables indexed by the running part counter built in loadAll, with the parts of
	 * all groups stored one after another.
	 */
	public static final byte[] partKind = new byte[397];
	public static final short[] partImage = new short[397];
	public static final short[] partX = new short[397];
	public static final short[] partY = new short[397];
	public static final byte[] partFlip = new byte[397];
	public static final short[] frameDelay = new short[54];
	public static final short[] frameWidth = new short[54];
	public static final short[] frameHeight = new short[54];
	/**
	 * Maps an animation to its first step in the step tables; 55 slots for 54 animations, with
	 * slot 54 as the end sentinel.
	 */
	public static final short[] frameStart = new short[55];
	/**
	 * Per-step start indexes into the piece tables and the step data tables; slot 367 is the
	 * sentinel, so the last step's end can still be read at stepIndex + 1.
	 */
	public static final short[] framePieceStart = new short[368];
	public static final short[] framePieceDataStart = new short[368];
	public static final byte[] stepDuration = new byte[367];
	public static final byte[] stepDataB = new byte[0];
	public static final byte[] stepDataC = new byte[0];
	public static final byte[] stepDataD = new byte[0];
	public static final byte[] stepDataE = new byte[0];
	public static final byte[] frameOffsetX = new byte[54];
	public static final byte[] frameOffsetY = new byte[54];
	public static final byte[] pieceKind = new byte[418];
	public static final short[] pieceImage = new short[418];
	public static final short[] pieceX = new short[418];
	public static final short[] pieceY = new short[418];
	public static final byte[] pieceFlip = new byte[418];
	/**
	 * A sprite's sequence entries run from seqStart[j] for seqLength[j] entries; the three jagged
	 * tables below are keyed by an entry's image key, not by sprite index.
	 */
	public static final short[] seqStart = new short[32];
	public static final byte[] seqLength = new byte[32];
	public static final byte[] seqData = new byte[32];
	public static final boolean[] seqFlag = new boolean[32];
	public static final short[] seqImage = new short[32];
	public static final short[][] seqRunCounts = new short[32][];
	public static final byte[][] seqSymbols = new byte[32][];
	public static final byte[][] seqRuns = new byte[32][];
	public static final byte[] spriteType = new byte[32];
	public static final short[] spriteWidth = new short[32];
	public static final short[] spriteHeight = new short[32];
	public static final short[] spriteOriginX = new short[32];
	public static final short[] spriteOriginY = new short[32];
	public static final byte[] spriteFlags = new byte[32];
	public static final short[] spriteLength = new short[32];
	/**
	 * View rectangle used by isOffscreen; it defaults to 176 by 208 at the origin.
	 */
	public static int viewWidth;
	public static int viewHeight;
	public static int viewX;
	public static int viewY;
	/**
	 * Per-animation playback state: animTick counts calls within the current step and animStep is
	 * the step drawn next. Every caller of drawAnimation for that animation shares them, so
	 * drawing the same animation twice in one screen update advances it twice.
	 */
	private static int[] animTick;
	public static final int[] animStep;
	private static final boolean[] frameFinished;
	/**
	 * Every entry starts true, so advanceFrame wraps each animation back to step 0 instead of
	 * marking it finished.
	 */
	private static final boolean[] frameLoops;

	static {
		AnimationData.viewWidth = 176;
		AnimationData.viewHeight = 208;
		AnimationData.viewX = 0;
		AnimationData.viewY = 0;
		AnimationData.animTick = new int[54];
		animStep = new int[54];
		frameFinished = new boolean[54];
		frameLoops = new boolean[54];
		for (int i = 0; i < 54; ++i) {
			frameLoops[i] = true;
		}
		// loadAll writes into the arrays above, so it runs only after they exist, once, when the
		// class is first used.
		loadAll();
	}

	/**
	 * Reads the resource in one fixed order: 19 groups, then 54 animations with their steps, then
	 * image widths and heights, then the level tables. Running counters turn each variable-length
	 * list into start indexes. Any exception ends reading silently and leaves the entries not yet
	 * read at zero.
	 */
	private static void loadAll() {
		final DataInputStream stream = DataStore.openResource("");
		try {
			short stepStart = 0;
			short partStart = 0;
			short stepDataStart = 0;
			short pieceStart = 0;
			// Each group holds x and y offsets, a part count, then that many 8-byte parts (kind
			// byte, image, x and y shorts, flip byte). Example: part counts 3 then 2 give
			// groupStart values 0, 3 and 5.
			for (int i = 0; i < 19; ++i) {
				AnimationData.groupOffsetX[i] = stream.readShort();
				AnimationData.groupOffsetY[i] = stream.readShort();
				AnimationData.groupStart[i] = partStart;
				final int partCount = stream.readShort();
				for (int j = 0; j < partCount; ++j) {
					AnimationData.partKind[partStart + j] = stream.readByte();
					AnimationData.partImage[partStart + j] = stream.readShort();
					AnimationData.partX[partStart + j] = stream.readShort();
					AnimationData.partY[partStart + j] = stream.readShort();
					AnimationData.partFlip[partStart + j] = stream.readByte();
				}
				partStart += partCount;
			}
			AnimationData.groupStart[19] = partStart;
			// Each animation holds delay, width and height shorts, two origin bytes, then a step
			// count. Each step holds a duration byte, a count of 4-byte data records and a count
			// of 8-byte pieces.
			for (int k = 0; k < 54; ++k) {
				AnimationData.frameDelay[k] = stream.readShort();
				AnimationData.frameWidth[k] = stream.readShort();
				AnimationData.frameHeight[k] = stream.readShort();
				AnimationData.frameOffsetX[k] = stream.readByte();
				AnimationData.frameOffsetY[k] = stream.readByte();
				final int stepCount = stream.readShort();
				// Assigned before the steps are read, so it points at this animation's own first
				// step.
				AnimationData.frameStart[k] = stepStart;
				for (int l = 0; l < stepCount; ++l) {
					AnimationData.stepDuration[stepStart + l] = stream.readByte();
					// Start indexes are written before the counters advance, so each step gets the
					// index of its own first record.
					AnimationData.framePieceDataStart[stepStart + l] = stepDataStart;
					final int stepDataCount = stream.readShort();
					for (int m = 0; m < stepDataCount; ++m) {
						AnimationData.stepDataB[stepDataStart + m] = stream.readByte();
						AnimationData.stepDataC[stepDataStart + m] = stream.readByte();
						AnimationData.stepDataD[stepDataStart + m] = stream.readByte();
						AnimationData.stepDataE[stepDataStart + m] = stream.readByte();
					}
					stepDataStart += stepDataCount;
					final int pieceCount = stream.readShort();
					AnimationData.framePieceStart[stepStart + l] = pieceStart;
					for (int p = 0; p < pieceCount; ++p) {
						AnimationData.pieceKind[pieceStart + p] = stream.readByte();
						AnimationData.pieceImage[pieceStart + p] = stream.readShort();
						AnimationData.pieceX[pieceStart + p] = stream.readShort();
						AnimationData.pieceY[pieceStart + p] = stream.readShort();
						AnimationData.pieceFlip[pieceStart + p] = stream.readByte();
					}
					pieceStart += pieceCount;
				}
				stepStart += stepCount;
			}
			// The sentinels let the last animation and the last step find their end the same way
			// as every other entry.
			AnimationData.frameStart[54] = stepStart;
			AnimationData.framePieceStart[367] = pieceStart;
			AnimationData.framePieceDataStart[367] = stepDataStart;
			// Image sizes come in two separate blocks: all 278 widths, then all 278 heights.
			for (int i = 0; i < 278; ++i) {
				AnimationData.imageWidths[i] = stream.readShort();
			}
			for (int i = 0; i < 278; ++i) {
				AnimationData.imageHeights[i] = stream.readShort();
			}
			for (int i = 0; i < AnimationData.colorData.length; ++i) {
				AnimationData.colorData[i] = stream.readByte();
			}
			// The level tables follow in declaration order, each read with its array's fixed
			// length, so those lengths must match the resource exactly.
			for (int i = 0; i < AnimationData.levelPassScores.length; ++i) {
				AnimationData.levelPassScores[i] = stream.readShort();
			}
			for (int i = 0; i < AnimationData.levelJewelColors.length; ++i) {
				AnimationData.levelJewelColors[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.levelPatternPearls.length; ++i) {
				AnimationData.levelPatternPearls[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.levelSequencePearls.length; ++i) {
				AnimationData.levelSequencePearls[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.levelChestSteps.length; ++i) {
				AnimationData.levelChestSteps[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.levelRotateHelpTopics.length; ++i) {
				AnimationData.levelRotateHelpTopics[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.auxBytesJ.length; ++i) {
				AnimationData.auxBytesJ[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.levelChestHelpTopics.length; ++i) {
				AnimationData.levelChestHelpTopics[i] = stream.readByte();
			}
			for (int i = 0; i < AnimationData.auxBytesL.length; ++i) {
				AnimationData.auxBytesL[i] = stream.readByte();
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Reads sprite definitions from the resource. -1 loads all 32 sprites, and any other index
	 * loads only that sprite and then stops. The header holds two ignored ints, then 32 int byte
	 * sizes, one per sprite, which are used to skip the sprites not requested.
	 */
	public static void loadSprite(final int spriteIndex) {
		final DataInputStream stream = DataStore.openResource("");
		try {
			stream.readInt();
			stream.readInt();
			final int[] skipSizes = new int[32];
			for (int i = 0; i < 32; ++i) {
				skipSizes[i] = stream.readInt();
			}
			// Only sprites that are actually read advance this counter, so a sprite loaded alone
			// gets seqStart 0 and its entries fill the sequence tables from the start.
			short sequenceStart = 0;
			for (int j = 0; j < 32; ++j) {
				if (spriteIndex == -1 || spriteIndex == j) {
					AnimationData.spriteType[j] = stream.readByte();
					final short width = stream.readShort();
					AnimationData.spriteWidth[j] = width;
					final short height = stream.readShort();
					AnimationData.spriteHeight[j] = height;
					AnimationData.spriteOriginX[j] = stream.readShort();
					AnimationData.spriteOriginY[j] = stream.readShort();
					AnimationData.spriteFlags[j] = stream.readByte();
					AnimationData.spriteLength[j] = stream.readShort();
					// Pixel count of the sprite; it sizes each decoded run table and ends the
					// decoding loop.
					final int area = width * height;
					AnimationData.seqStart[j] = sequenceStart;
					final short entryCount = stream.readShort();
					// Stored as a byte, so an entry count above 127 reads back negative.
					AnimationData.seqLength[j] = (byte) entryCount;
					for (int k = 0; k < entryCount; ++k) {
						final byte data = stream.readByte();
						AnimationData.seqData[sequenceStart + k] = data;
						final boolean flag = stream.readByte() == 1;
						AnimationData.seqFlag[sequenceStart + k] = flag;
						final short imageKey = stream.readShort();
						AnimationData.seqImage[sequenceStart + k] = imageKey;
						// Only entries with data 0 and the flag set carry a symbol table and
						// run-length pixel data; other entries record just their data, flag and
						// image key.
						if (data == 0 && flag) {
							final short uniqueSymbols = stream.readShort();
							AnimationData.seqSymbols[imageKey] = new byte[uniqueSymbols];
							AnimationData.seqRunCounts[imageKey] = new short[uniqueSymbols];
							for (int symbol = 0; symbol < uniqueSymbols; ++symbol) {
								AnimationData.seqSymbols[imageKey][symbol] = stream.readByte();
								AnimationData.seqRunCounts[imageKey][symbol] = stream.readShort();
							}
							// Example under the rules below: -3 writes three -1 values, 5 writes
							// one 4, and 0 followed by 6 and 3 writes six 2 values. Decoding stops
							// once writeIndex reaches width * height, so the encoded runs must add
							// up to exactly that area.
							int writeIndex = 0;
							AnimationData.seqRuns[imageKey] = new byte[area];
							// Run-length data: negative = run of -1 entries, positive = one entry of (value - 1),
							// zero = a (count, value + 1) pair
							byte runControl;
							byte runLength;
							byte runValue;
							do {
								runControl = stream.readByte();
								if (runControl < 0) {
									final int emptyCount = runControl * -1;
									for (int e = 0; e < emptyCount; ++e) {
										AnimationData.seqRuns[imageKey][writeIndex] = -1;
										++writeIndex;
									}
								} else if (runControl > 0) {
									AnimationData.seqRuns[imageKey][writeIndex] = (byte) (runControl - 1);
									++writeIndex;
								} else {
									runLength = stream.readByte();
									runValue = (byte) (stream.readByte() - 1);
									for (int l = 0; l < runLength; ++l) {
										AnimationData.seqRuns[imageKey][writeIndex] = runValue;
										++writeIndex;
									}
								}
							} while (writeIndex < area);
						}
					}
					sequenceStart += entryCount;
					// Once the requested sprite is done, the rest of the stream is left unread.
					if (j == spriteIndex) {
						break;
					}
				} else {
					// Moves past an unrequested sprite using its size from the header.
					stream.skip(skipSizes[j]);
				}
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static void markFinished(final int anim) {
		AnimationData.frameFinished[anim] = true;
	}

	/**
	 * Counts one more call on the current step. Once the tick reaches that step's duration, it
	 * subtracts the duration and moves to the next step. Example: duration 3 with tick 2 gives
	 * tick 3, which becomes 0 as the step advances, and with looping and 4 steps step 3 wraps to
	 * step 0. A non-looping animation stays on its last step and is marked finished, after which
	 * this method returns at once.
	 */
	private static void advanceFrame(final int anim) {
		if (AnimationData.frameFinished[anim]) {
			return;
		}
		int step = animStep[anim];
		int tick = AnimationData.animTick[anim];
		final int frameBase = AnimationData.frameStart[anim];
		final int steps = AnimationData.frameStart[anim + 1] - frameBase;
		// The duration of the step being left decides when to advance, not the duration of the
		// next step.
		final int duration = AnimationData.stepDuration[frameBase + step];
		++tick;
		if (tick >= duration) {
			// Subtracting instead of zeroing keeps any excess tick, though one call still advances
			// at most one step.
			tick -= duration;
			if (AnimationData.frameLoops[anim]) {
				step = (step + 1) % steps;
			} else if (step >= steps - 1) {
				markFinished(anim);
			} else {
				++step;
			}
		}
		animStep[anim] = step;
		AnimationData.animTick[anim] = tick;
	}

	/**
	 * Draws each part of a group at its stored offset from (x, y). Only parts of kind 0 are drawn,
	 * and parts outside the view are skipped.
	 */
	public static void drawGroup(final SpriteDrawer spriteDrawer, final int index, final int x, final int y) {
		final int partStart = AnimationData.groupStart[index];
		final int partEnd = AnimationData.groupStart[index + 1];
		for (int partIndex = partStart; partIndex < partEnd; ++partIndex) {
			final int drawX = AnimationData.partX[partIndex] + x;
			final int drawY = AnimationData.partY[partIndex] + y;
			final short img = AnimationData.partImage[partIndex];
			switch (AnimationData.partKind[partIndex]) {
				case 0:
					final short width = AnimationData.imageWidths[img];
					final short height = AnimationData.imageHeights[img];
					if (isOffscreen(drawX, drawY, width, height)) {
						break;
					}
					// Flipped parts go through drawImageFlipped, which clips to the part size
					// itself. Unflipped parts are clipped to their own rectangle so only that area
					// is drawn, and the clip is then reset.
					if (AnimationData.partFlip[partIndex] != 0) {
						spriteDrawer.drawImageFlipped(img, drawX, drawY, width, height, 0, 0, AnimationData.partFlip[partIndex]);
						break;
					}
					spriteDrawer.setClipRect(drawX, drawY, width, height);
					spriteDrawer.drawImage(img, drawX, drawY);
					spriteDrawer.resetClip();
					break;
			}
		}
	}

	/**
	 * Draws the step stored in animStep before advancing, so the first call shows step 0 and the
	 * counters are then set for the next call.
	 */
	public static void drawAnimation(final SpriteDrawer spriteDrawer, final int anim, final int x, final int y, final int transform) {
		drawFrame(spriteDrawer, anim, AnimationData.animStep[anim], x, y, transform);
		advanceFrame(anim);
	}

	/**
	 * Draws one step of an animation with the frame's origin point placed at (x, y). transform 0
	 * draws as stored, 1 mirrors the frame horizontally and 2 mirrors it vertically. Both the
	 * origin and each piece's position are reflected within the frame's width or height, and each
	 * piece's own flip is combined with the transform.
	 */
	public static void drawFrame(final SpriteDrawer spriteDrawer,
			final int anim,
			final int step,
			final int x,
			final int y,
			final int transform) {
		final int frameW = AnimationData.frameWidth[anim];
		final int frameH = AnimationData.frameHeight[anim];
		int pieceDrawX = 0;
		int pieceDrawY = 0;
		int originX = AnimationData.frameOffsetX[anim];
		int originY = AnimationData.frameOffsetY[anim];
		// Mirrored origin example: frame width 40 and origin 10 give 40 - 10 - 1 = 29.
		if (transform == 1) {
			originX = frameW - originX - 1;
		} else if (transform == 2) {
			originY = frameH - originY - 1;
		}
		final int stepIndex = AnimationData.frameStart[anim] + step;
		// The next step's piece start serves as this step's end, and the sentinel at slot 367
		// covers the last step.
		final int endPieceIndex = AnimationData.framePieceStart[stepIndex + 1];
		for (int piece = AnimationData.framePieceStart[stepIndex]; piece < endPieceIndex; ++piece) {
			final int img = AnimationData.pieceImage[piece];
			int width = AnimationData.imageWidths[img];
			int height = AnimationData.imageHeights[img];
			if (AnimationData.pieceKind[piece] == 0) {
				width = AnimationData.imageWidths[img];
				height = AnimationData.imageHeights[img];
			}
			if (transform == 0) {
				pieceDrawX = AnimationData.pieceX[piece];
				pieceDrawY = AnimationData.pieceY[piece];
			} else if (transform == 1) {
				// A mirrored piece puts its right edge where its left edge was: frame width 40, x
				// 5 and width 12 give 40 - 5 - 12 = 23.
				pieceDrawX = frameW - AnimationData.pieceX[piece] - width;
				pieceDrawY = AnimationData.pieceY[piece];
			} else if (transform == 2) {
				pieceDrawX = AnimationData.pieceX[piece];
				pieceDrawY = frameH - AnimationData.pieceY[piece] - height;
			}
			// XOR cancels matching flips, so a piece stored with flip 1 and drawn under transform
			// 1 comes out unflipped. Subtracting the origin puts the origin point on (x, y).
			spriteDrawer.drawImageFlipped(img, pieceDrawX - originX + x, pieceDrawY - originY + y, width, height, 0, 0, AnimationData.pieceFlip[piece] ^ transform);
		}
		// drawImageFlipped sets a clip for each piece, so the clip is cleared once after the loop.
		spriteDrawer.resetClip();
	}

	/**
	 * The comparisons are strict, so an image touching a view edge still counts as visible. With
	 * view width 176, drawX 176 is drawn and 177 is skipped. Width 20 at drawX -20 also passes,
	 * because -20 + 20 is not below viewX 0.
	 */
	private static boolean isOffscreen(final int drawX, final int drawY, final int width, final int height) {
		return drawX > AnimationData.viewWidth || drawY > AnimationData.viewHeight || drawX + width < AnimationData.viewX || drawY + height < AnimationData.viewY;
	}
}
