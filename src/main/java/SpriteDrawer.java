/*
 * Loads images by index, caches them and draws them through a Graphics object set with
 * setGraphics, which must be called before any drawing. Images come from a packed /image.dat,
 * whose offset table marks where each encoded image lies in the data after it. When an index has
 * no packed entry, the image comes from /<index>.png instead. With caching on, the whole packed
 * data stays in memory between loads; otherwise it is read again for each packed image and dropped
 * afterwards.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteDrawer {

	protected Image[] images;
	private Graphics graphics;
	private boolean cacheEnabled;
	private byte[] pixelData;
	private int[] offsets;

	protected SpriteDrawer(short count) {
		images = new Image[count];
		loadOffsets();
	}

	private void loadOffsets() {
		try {
			DataInputStream stream;
			if ((stream = DataStore.openResource("/image.dat")) != null) {
				// The stored count is one less than the number of offsets. The last offset is the
				// total data size, and image i spans offsets[i] up to offsets[i + 1]. Example:
				// offsets 0, 120 and 300 make image 1 a block of 180 bytes starting at 120.
				int count = stream.readInt() + 1;
				offsets = new int[count];
				for (int i = 0; i < count; i++) {
					offsets[i] = stream.readInt();
				}
				stream.close();
			}
		} catch (Exception ex) {
		}
	}

	public final void loadImage(int index) {
		// Falls back to a PNG file when there is no table, the index is past the last entry, or
		// its packed length is zero or negative.
		if (offsets == null || index >= offsets.length - 1 || (offsets[index + 1] - offsets[index]) <= 0) {
			try {
				images[index] = Image.createImage("/" + index + ".png");
			} catch (Exception ex) {
			}
			return;
		}
		loadPixelData();
		images[index] = Image.createImage(pixelData, offsets[index], offsets[index + 1] - offsets[index]);
		if (!cacheEnabled) {
			pixelData = null;
		}
	}

	/**
	 * Loads an image on first access; later calls return the cached image until clearImages.
	 */
	private Image getImage(int index) {
		if (images[index] == null) {
			loadImage(index);
		}
		return images[index];
	}

	public final int getImageWidth(int index) {
		return getImage(index).getWidth();
	}

	public final int getImageHeight(int index) {
		return getImage(index).getHeight();
	}

	public final void clearImages() {
		for (int i = 0; i < images.length; i++) {
			images[i] = null;
		}
	}

	protected final void setGraphics(Graphics graphics) {
		this.graphics = graphics;
	}

	public final void drawImage(int index, int x, int y) {
		graphics.drawImage(getImage(index), x, y, 0);
	}

	/**
	 * Clips to the given rectangle and draws the image shifted by (dx, dy) inside it; the clip
	 * stays set afterwards.
	 */
	public final void drawImageInClip(int index, int clipX, int clipY, int clipWidth, int clipHeight, int dx, int dy) {
		setClipRect(clipX, clipY, clipWidth, clipHeight);
		drawImage(index, clipX + dx, clipY + dy);
	}

	public final void drawRect(int x, int y, int width, int height) {
		graphics.drawRect(x, y, width, height);
	}

	public final void fillRect(int x, int y, int width, int height) {
		graphics.fillRect(x, y, width, height);
	}

	public final void setClipRect(int x, int y, int width, int height) {
		graphics.setClip(x, y, width, height);
	}

	public final void resetClip() {
		// Widens the clip to a fixed 1000 by 1000 area from the origin.
		graphics.setClip(0, 0, 1000, 1000);
	}

	public final void setRgbColor(int r, int g, int b) {
		graphics.setColor(r, g, b);
	}

	public final void setColor(int color) {
		graphics.setColor(color);
	}

	public final void drawLine(int x1, int y1, int x2, int y2) {
		graphics.drawLine(x1, y1, x2, y2);
	}

	public final void translate(int dx, int dy) {
		graphics.translate(dx, dy);
	}

	/**
	 * Clips to the rectangle and draws the image offset by (offsetX, offsetY) inside it. For a
	 * mirrored draw, the source region is cut down first: a negative offset crops the image's left
	 * or top, and otherwise at most the visible size is taken. An image narrower than the clip is
	 * right-aligned when mirrored horizontally: width 20 in a clip 40 wide at offset 0 gives
	 * source width 20 and destX of clipX + 20.
	 */
	public final void drawImageFlipped(int index, int clipX, int clipY, int clipWidth, int clipHeight, int offsetX, int offsetY, int transform) {
		setClipRect(clipX, clipY, clipWidth, clipHeight);
		if (transform == 0) {
			drawImage(index, clipX + offsetX, clipY + offsetY);
			return;
		}
		final int visibleWidth = clipWidth - offsetX;
		final int visibleHeight = clipHeight - offsetY;
		// Nothing is drawn when the offset pushes the image entirely past the clip or past the
		// image itself.
		if (visibleWidth >= 0 && visibleHeight >= 0) {
			final int imgWidth = getImageWidth(index);
			final int imgHeight = getImageHeight(index);
			if (-offsetX <= imgWidth && -offsetY <= imgHeight) {
				final int srcX = (offsetX < 0) ? (-offsetX) : 0;
				final int srcY = (offsetY < 0) ? (-offsetY) : 0;
				final int sourceWidth = (offsetX >= 0 && imgWidth >= visibleWidth) ? visibleWidth : (imgWidth - srcX);
				final int sourceHeight = (offsetY >= 0 && imgHeight >= visibleHeight) ? visibleHeight : (imgHeight - srcY);
				// 1 mirrors horizontally (Sprite.TRANS_MIRROR), 2 vertically (Sprite.TRANS_MIRROR_ROT180)
				switch (transform) {
					case 1: {
						final int destX = (offsetX >= 0 && imgWidth >= visibleWidth) ? clipX : (clipX - imgWidth + visibleWidth);
						final int destY = (offsetY < 0) ? clipY : (clipY + offsetY);
						graphics.drawRegion(getImage(index), srcX, srcY, sourceWidth, sourceHeight, 2, destX, destY, 0);
						break;
					}
					case 2: {
						final int destX = (offsetX < 0) ? clipX : (clipX + offsetX);
						final int destY = (offsetY >= 0 && imgHeight >= visibleHeight) ? clipY : (clipY - imgHeight + visibleHeight);
						graphics.drawRegion(getImage(index), srcX, srcY, sourceWidth, sourceHeight, 1, destX, destY, 0);
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws the whole image at (x, y), then restores the caller's clip, which drawImageFlipped
	 * would otherwise leave changed.
	 */
	public final void drawImagePreservingClip(int index, int x, int y, int transform) {
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		drawImageFlipped(index, x, y, getImageWidth(index), getImageHeight(index), 0, 0, transform);
		setClipRect(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Turning caching on reads the packed data now; turning it off drops the data, so the next
	 * packed load reads the file again.
	 */
	public final void setCacheEnabled(boolean enabled) {
		cacheEnabled = enabled;
		if (cacheEnabled) {
			loadPixelData();
		} else {
			pixelData = null;
		}
	}

	/**
	 * Does nothing while data is already held. Otherwise it reloads the offset table, then reads a
	 * data block sized by the last offset with readFully, so the resource must hold at least that
	 * many bytes.
	 */
	private void loadPixelData() {
		if (pixelData == null) {
			try {
				DataInputStream stream;
				int count;
				stream = DataStore.openResource("/image.dat");
				count = stream.readInt() + 1;
				offsets = new int[count];
				for (int i = 0; i < count; i++) {
					offsets[i] = stream.readInt();
				}
				pixelData = new byte[offsets[count - 1]];
				stream.readFully(pixelData);
				stream.close();
			} catch (Exception ex) {
			}
		}
	}
}
