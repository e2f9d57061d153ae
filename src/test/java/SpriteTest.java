/*
 * Checks Sprite animation and painting by reading pixels back. frames builds a strip of 4 by 3
 * cells, each filled with its own colour from COLOURS. shown paints the sprite on a freshly
 * whitened 60 by 40 screen and maps the pixel at the sprite's position back to a frame index.
 * setUp calls Host.device() before making the screen that each test uses.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class SpriteTest {

	/**
	 * Ten distinct colours, indexed by frame; white is not among them, so the background never
	 * matches a frame.
	 */
	private static final int[] COLOURS = { 0x100000, 0x200000, 0x300000, 0x400000, 0x500000, 0x600000,
			0x700000, 0x800000, 0x900000, 0xA00000 };

	private Image screen;
	private Graphics g;

	@Before
	public void setUp() throws Exception {
		Host.device();
		screen = Image.createImage(60, 40);
		g = screen.getGraphics();
	}

	/** A picture of frames side by side, each 4 x 3 pixels of its own colour. */
	private static Image frames(int count) {
		Image picture = Image.createImage(4 * count, 3);
		Graphics pg = picture.getGraphics();
		for (int i = 0; i < count; i++) {
			pg.setColor(COLOURS[i]);
			pg.fillRect(4 * i, 0, 4, 3);
		}
		return picture;
	}

	private int pixel(int x, int y) {
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, x, y, 1, 1);
		// The mask drops the alpha byte so the value compares with the opaque colours in COLOURS.
		return rgb[0] & 0xFFFFFF;
	}

	/** The frame the sprite shows, read from what it paints. */
	private int shown(Sprite sprite) {
		// Whitening first makes a sprite that draws nothing read as -1.
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 40);
		sprite.paint(g);
		int colour = pixel(sprite.x, sprite.y);
		for (int i = 0; i < COLOURS.length; i++) {
			if (COLOURS[i] == colour) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void stepsThroughTheSequenceAndWrapsAround() {
		Sprite player = new Sprite();
		player.setFrames(frames(10), 0, 0, 4, 3, 10);
		assertEquals(0, shown(player));
		player.setAnimation(new byte[] { 8, 7, 6, 5 });
		assertEquals(8, shown(player));
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			player.nextFrame();
			seen[i] = shown(player);
		}
		// From 8 the sequence steps to 7, 6, 5, wraps back to 8, then goes to 7.
		org.junit.Assert.assertArrayEquals(new int[] { 7, 6, 5, 8, 7 }, seen);
	}

	@Test
	public void withoutASequenceShowsAllFramesInOrder() {
		Sprite clock = new Sprite();
		clock.setFrames(frames(4), 0, 0, 4, 3, 4);
		clock.setAnimation(null);
		int[] seen = new int[5];
		for (int i = 0; i < 5; i++) {
			seen[i] = shown(clock);
			clock.nextFrame();
		}
		org.junit.Assert.assertArrayEquals(new int[] { 0, 1, 2, 3, 0 }, seen);
	}

	@Test
	public void roomObjectsTakeTheirFrameCountFromThePicture() {
		Sprite fridge = new Sprite();
		// Cells 4 wide on an 8-wide picture give two frames, so a second nextFrame wraps to 0.
		fridge.setImage(frames(2), 4, 3);
		fridge.nextFrame();
		assertEquals(1, shown(fridge));
		fridge.nextFrame();
		assertEquals(0, shown(fridge));
		fridge.setFrame(1);
		assertEquals(1, shown(fridge));
	}

	@Test
	public void paintsTheCurrentFrameOnlyAndKeepsTheClip() {
		Sprite bed = new Sprite();
		bed.setImage(frames(3), 4, 3);
		bed.setFrame(2);
		bed.setPosition(20, 10);
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, 60, 40);
		// Only columns 20 and 21 of the frame at x 20 lie inside this clip, and the clip must be
		// unchanged after paint.
		g.setClip(0, 0, 22, 40);
		bed.paint(g);
		assertEquals(0, g.getClipX());
		assertEquals(22, g.getClipWidth());
		g.setClip(0, 0, 60, 40);
		for (int x = 0; x < 60; x++) {
			for (int y = 0; y < 40; y++) {
				boolean drawn = x >= 20 && x < 22 && y >= 10 && y < 13;
				assertEquals("pixel " + x + "," + y, drawn ? COLOURS[2] : 0xFFFFFF, pixel(x, y));
			}
		}
		bed.release();
		assertEquals(-1, shown(bed));
	}
}
