/*
 * Collects text with append and, on setBounds, wraps it word by word into lines that fit the
 * area's width, keeping the markers inside each line and recording the style each line starts in.
 * paint draws from scrollPos, switching font at each marker, and the scroll calls move scrollPos
 * within the laid-out lines. All state is static, so text appended after setBounds shows only
 * after the next setBounds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// The one text panel of the game: lays marked-up text out into lines and scrolls them.
// Markup: %b toggles bold, %i toggles italic, \n breaks the line.
public final class TextPanel {

	public static int lineHeight;
	public static int pageLines;
	public static int scrollPos;
	public static int lineCount;

	/**
	 * Raw text, markers included, waits here until setBounds lays it out; reset empties it but
	 * leaves the lines already laid out.
	 */
	private static final StringBuffer waiting = new StringBuffer();
	private static final Vector lines = new Vector();
	private static final Vector lineStyles = new Vector();
	private static final Font[] fonts = new Font[4];
	private static int left;
	private static int top;
	private static int right;
	private static int cursorX;
	private static int offsetY;

	public static final void append(String text) {
		waiting.append(text);
	}

	public static final void reset() {
		waiting.setLength(0);
	}

	public static final void setBounds(int areaLeft, int areaTop,
			int areaRight, int areaBottom, int size) {
		left = areaLeft;
		top = areaTop;
		right = areaRight;
		// Font style values 0 to 3 cover plain, bold, italic and bold italic, so the array is
		// indexed by the same style bits that toggle flips.
		for (int style = 0; style < fonts.length; style++) {
			fonts[style] = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
		}
		lineHeight = fonts[0].getHeight();
		pageLines = Math.max(1, (areaBottom - areaTop) / lineHeight);
		layOut(waiting.toString(), areaRight - areaLeft);
		// lineCount is at least one page, so scroll's upper limit lineCount - pageLines never
		// drops below zero; 12 lines on a 5-line page allow positions 0 to 7.
		lineCount = Math.max(lines.size(), pageLines);
		scrollPos = 0;
		cursorX = 0;
		offsetY = 0;
	}

	private static void layOut(String text, int width) {
		lines.removeAllElements();
		lineStyles.removeAllElements();
		StringBuffer line = new StringBuffer();
		int lineWidth = 0;
		int lineStyle = 0;
		int style = 0;
		int pos = 0;
		while (pos < text.length()) {
			// A newline always ends the line, even an empty one, so two newlines in a row leave a
			// blank line.
			if (text.charAt(pos) == '\n') {
				addLine(line, lineStyle);
				lineStyle = style;
				lineWidth = 0;
				pos++;
				continue;
			}
			if (text.charAt(pos) == ' ') {
				pos++;
				// Spaces at the start of a line are dropped; later ones are kept and counted in
				// the line's width.
				if (line.length() > 0) {
					line.append(' ');
					lineWidth += fonts[style].charWidth(' ');
				}
				continue;
			}
			int end = pos;
			while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
				end++;
			}
			String word = text.substring(pos, end);
			int wordWidth = measure(word, style);
			// A word that doesn't fit starts a fresh line unless the line is still empty, in which
			// case the loop below splits it.
			if (lineWidth > 0 && lineWidth + wordWidth > width) {
				addLine(line, lineStyle);
				lineStyle = style;
				lineWidth = 0;
			}
			// a word wider than the whole line is broken where it fills the line
			for (int i = 0; i < word.length(); i++) {
				char c = word.charAt(i);
				if (isMarker(word, i)) {
					style = toggle(style, word.charAt(i + 1));
					// Markers are copied into the line with no width, so paint can switch fonts at
					// the same place.
					line.append(c).append(word.charAt(++i));
					continue;
				}
				int charWidth = fonts[style].charWidth(c);
				if (lineWidth > 0 && lineWidth + charWidth > width) {
					addLine(line, lineStyle);
					lineStyle = style;
					lineWidth = 0;
				}
				line.append(c);
				lineWidth += charWidth;
			}
			pos = end;
		}
		trimEnd(line);
		if (line.length() > 0) {
			addLine(line, lineStyle);
		}
	}

	private static void addLine(StringBuffer line, int style) {
		trimEnd(line);
		lines.addElement(line.toString());
		// The style stored is the one in force where the line began, which paint and centring need
		// in order to read the line's markers.
		lineStyles.addElement(new Integer(style));
		line.setLength(0);
	}

	private static void trimEnd(StringBuffer line) {
		while (line.length() > 0 && line.charAt(line.length() - 1) == ' ') {
			line.setLength(line.length() - 1);
		}
	}

	// %b or %i at that position
	private static boolean isMarker(String text, int pos) {
		return pos + 1 < text.length() && text.charAt(pos) == '%'
				&& (text.charAt(pos + 1) == 'b' || text.charAt(pos + 1) == 'i');
	}

	private static int toggle(int style, char marker) {
		return style ^ (marker == 'b' ? Font.STYLE_BOLD : Font.STYLE_ITALIC);
	}

	// the width of a piece of text without its markers, starting in the given style
	private static int measure(String text, int style) {
		int width = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (isMarker(text, i)) {
				style = toggle(style, text.charAt(++i));
				continue;
			}
			width += fonts[style].charWidth(c);
		}
		return width;
	}

	public static final void paint(Graphics g, boolean centred, boolean clipped) {
		Font previous = g.getFont();
		int end = lines.size();
		if (clipped) {
			end = Math.min(end, scrollPos + pageLines);
		}
		int y = top + offsetY;
		for (int i = scrollPos; i < end; i++) {
			String line = (String) lines.elementAt(i);
			int style = ((Integer) lineStyles.elementAt(i)).intValue();
			int x = left + cursorX;
			if (centred) {
				x += (right - left - measure(line, style)) / 2;
			}
			int runStart = 0;
			// The loop runs one past the end so the last run is drawn; each marker first draws the
			// run before it, then skips its two characters.
			for (int j = 0; j <= line.length(); j++) {
				boolean marker = isMarker(line, j);
				if (marker || j == line.length()) {
					String run = line.substring(runStart, j);
					g.setFont(fonts[style]);
					g.drawString(run, x, y, Graphics.TOP | Graphics.LEFT);
					x += fonts[style].stringWidth(run);
					if (marker) {
						style = toggle(style, line.charAt(++j));
						runStart = j + 1;
					}
				}
			}
			y += lineHeight;
		}
		g.setFont(previous);
	}

	public static final void setCursor(int x) {
		cursorX = x;
	}

	public static final void setOffset(int y) {
		offsetY = y;
	}

	public static final void scroll(int count) {
		scrollPos = Math.max(0, Math.min(scrollPos + count, lineCount - pageLines));
	}

	public static final void pageUp() {
		scroll(-pageLines);
	}

	public static final void pageDown() {
		scroll(pageLines);
	}

	public static final void wrap() {
		scrollPos = 0;
	}

	public static final int getScrollKey() {
		return scrollPos & 0x7F;
	}

	public static final int getPageLines() {
		return pageLines;
	}

	public static final int getVisibleLines() {
		return Math.min(lines.size(), pageLines);
	}
}
