import java.util.Vector;

/**
 * A bitmap font: glyph i of chars is the strip image's column from the sum of the widths before
 * it, widths[i] wide and height high. A character the font lacks takes SPACE pixels, undrawn.
 */
public final class TextDrawer {

	private static final int SPACE = 3;

	private final short image;
	private final byte[] widths;
	private final byte height;
	private final String chars;
	private final int[] glyphX;
	private int color;

	public TextDrawer(short image, byte[] widths, byte height, String chars) {
		this.image = image;
		this.widths = widths;
		this.height = height;
		this.chars = chars;
		glyphX = new int[widths.length];
		for (int i = 1; i < widths.length; i++) {
			glyphX[i] = glyphX[i - 1] + widths[i - 1];
		}
	}

	// kept, not drawn with: the glyphs carry their own colour
	public final void setColor(int color) {
		this.color = color;
	}

	public final int getHeight() {
		return height;
	}

	private int charWidth(char c) {
		final int index = chars.indexOf(c);
		return index < 0 ? SPACE : widths[index];
	}

	public final int stringWidth(String text) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			width += charWidth(text.charAt(i));
		}
		return width;
	}

	// (x, y) is the top left corner
	public final void drawString(SpriteDrawer drawer, int x, int y, String text) {
		for (int i = 0; i < text.length(); i++) {
			final int index = chars.indexOf(text.charAt(i));
			if (index < 0) {
				x += SPACE;
			} else {
				drawer.drawImageInClip(image, x, y, widths[index], height, -glyphX[index], 0);
				x += widths[index];
			}
		}
		drawer.resetClip();
	}

	// align 0: x is the left edge, 1: the centre, 2: the right edge
	public final void drawAligned(SpriteDrawer drawer, int x, int y, String text, byte align) {
		drawString(drawer, x - stringWidth(text) * align / 2, y, text);
	}

	/**
	 * One line per '\n' (empty lines kept, a final '\n' ends with an empty line), each broken at
	 * its last space that fits within width, or inside a word that has none.
	 */
	public final String[] wrap(char[] text, int width) {
		final Vector lines = new Vector();
		int start = 0;
		int space = -1;
		int lineWidth = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == '\n') {
				lines.addElement(new String(text, start, i - start));
				start = i + 1;
				space = -1;
				lineWidth = 0;
				continue;
			}
			if (text[i] == ' ') {
				space = i;
			}
			lineWidth += charWidth(text[i]);
			if (lineWidth > width && i > start) {
				final int end = space > start ? space : i;
				lines.addElement(new String(text, start, end - start));
				start = space > start ? space + 1 : i;
				space = -1;
				lineWidth = 0;
				for (int j = start; j <= i; j++) {
					lineWidth += charWidth(text[j]);
				}
			}
		}
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
