/*
 * Checks TextPanel's line layout, scrolling and painting against one plain font. Text is appended,
 * setBounds lays it into an area, and then line counts, scroll positions and inked image rows are
 * compared with values worked out from the font's measures. Because the panel's state is static,
 * setUp resets it before every test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TextPanelTest {

	private Font plain;

	@Before
	public void setUp() throws Exception {
		Host.device();
		plain = Font.getFont(64, 0, 0);
		TextPanel.reset();
	}

	/** Lays text out as DatingGame does: append, then setBounds. */
	private static void layOut(String text, int width, int lines, Font font) {
		TextPanel.reset();
		TextPanel.append(text);
		// The area spans width pixels across and exactly lines font heights down, starting at 10,
		// 20.
		TextPanel.setBounds(10, 20, 10 + width, 20 + lines * font.getHeight(), 0);
	}

	/** The rows of an image that hold anything but the background. */
	private static boolean[] inkedRows(Image image) {
		boolean[] rows = new boolean[image.getHeight()];
		int[] rgb = new int[image.getWidth()];
		for (int y = 0; y < rows.length; y++) {
			image.getRGB(rgb, 0, rgb.length, 0, y, rgb.length, 1);
			for (int c : rgb) {
				// A row counts as inked once any pixel, with alpha masked off, is not white.
				rows[y] |= (c & 0xFFFFFF) != 0xFFFFFF;
			}
		}
		return rows;
	}

	@Test
	public void breaksLinesBetweenWordsAndAtNewLines() {
		int word = plain.stringWidth("Wort");
		// The width fits two words and a space: Wort Wort, Wort Wort, then Wort after the new
		// line, giving three lines.
		layOut("Wort Wort Wort Wort\nWort", word * 2 + plain.stringWidth(" "), 10, plain);
		// two words a line, and the new line starts one of its own
		assertEquals(3, TextPanel.getVisibleLines());
		// A word wider than the area must be broken inside itself.
		layOut("Donaudampfschifffahrt", plain.stringWidth("Donau"), 10, plain);
		assertTrue(TextPanel.getVisibleLines() >= 4);
	}

	@Test
	public void markersAreNotMeasured() {
		int width = plain.stringWidth("ab cd");
		// Measured without the %i markers, the text is exactly as wide as ab cd and fits on one
		// line.
		layOut("%iab%i cd", width, 10, plain);
		assertEquals(1, TextPanel.getVisibleLines());
	}

	@Test
	public void countsTheLinesTheAreaHoldsAndTheTextFills() {
		layOut("eins\nzwei", 100, 5, plain);
		// Five line heights of area give five page lines, while the text fills two.
		assertEquals(5, TextPanel.getPageLines());
		assertEquals(2, TextPanel.getVisibleLines());
		assertEquals(plain.getHeight(), TextPanel.lineHeight);
		// a short text still lets the credits reach their last page
		assertEquals(TextPanel.pageLines, TextPanel.lineCount);
		// Seven lines against a five-line page: visible lines stop at the page size, while
		// lineCount keeps all seven.
		layOut("1\n2\n3\n4\n5\n6\n7", 100, 5, plain);
		assertEquals(5, TextPanel.getVisibleLines());
		assertEquals(7, TextPanel.lineCount);
	}

	@Test
	public void scrollsNeitherBeforeTheFirstLineNorPastTheLastPage() {
		// Twelve lines at five a page make 7 the last scroll position: pageDown goes from 1 to 6,
		// then stops at 7 instead of 11, and pageUp gives 2.
		layOut("1\n2\n3\n4\n5\n6\n7\n8\n9\n10\n11\n12", 100, 5, plain);
		int key = TextPanel.getScrollKey();
		TextPanel.scroll(-1);
		assertEquals(0, TextPanel.scrollPos);
		assertEquals(key, TextPanel.getScrollKey());
		TextPanel.scroll(1);
		assertEquals(1, TextPanel.scrollPos);
		assertNotEquals(key, TextPanel.getScrollKey());
		TextPanel.pageDown();
		assertEquals(6, TextPanel.scrollPos);
		TextPanel.pageDown();
		assertEquals(7, TextPanel.scrollPos);
		TextPanel.pageUp();
		assertEquals(2, TextPanel.scrollPos);
		TextPanel.wrap();
		assertEquals(0, TextPanel.scrollPos);
	}

	@Test
	public void resetKeepsWhatWasLaidOut() {
		layOut("1\n2\n3", 100, 5, plain);
		// reset keeps the laid-out lines until the next setBounds, which lays out only the text
		// appended since.
		TextPanel.reset();
		assertEquals(3, TextPanel.getVisibleLines());
		TextPanel.append("4");
		TextPanel.setBounds(10, 20, 110, 20 + 5 * plain.getHeight(), 0);
		assertEquals(1, TextPanel.getVisibleLines());
	}

	@Test
	public void clippedPaintStaysInTheAreaAndTheCreditsRunPastIt() {
		int h = plain.getHeight();
		Image image = Image.createImage(120, 20 + 8 * h);
		Graphics g = image.getGraphics();
		layOut("1\n2\n3\n4\n5\n6", 100, 2, plain);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 120, image.getHeight());
		g.setColor(0);
		TextPanel.paint(g, true, true);
		boolean[] rows = inkedRows(image);
		for (int y = 20 + 2 * h; y < rows.length; y++) {
			assertTrue("nothing below the area", !rows[y]);
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 120, image.getHeight());
		g.setColor(0);
		// Shifting down one line height leaves rows above 20 + h blank; without clipping, text
		// shows below 20 + 3h.
		TextPanel.setOffset(h);
		TextPanel.paint(g, true, false);
		rows = inkedRows(image);
		for (int y = 0; y < 20 + h; y++) {
			assertTrue("the offset moves the text down", !rows[y]);
		}
		boolean past = false;
		for (int y = 20 + 3 * h; y < rows.length; y++) {
			past |= rows[y];
		}
		assertTrue("unclipped lines run past the area", past);
	}
}
