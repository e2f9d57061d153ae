/*
 * Draws one frame of a horizontal strip image. paint clips to the frame's box at x,y, shifts the
 * whole strip left so only the chosen frame shows, then restores the caller's clip. The frame
 * comes from setFrame, from stepping through every frame, or from a byte sequence set by
 * setAnimation.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

	public Image image;
	public int x;
	public int y;
	public short width;
	public short height;
	private int originX;
	private int originY;
	private int frameCount;
	private int frame;
	private byte[] sequence;
	private int sequenceIndex;

	public final void setFrames(Image picture, int left, int top,
			int frameWidth, int frameHeight, int frames) {
		image = picture;
		originX = left;
		originY = top;
		width = (short) frameWidth;
		height = (short) frameHeight;
		frameCount = frames;
		setAnimation(null);
	}

	public final void setImage(Image picture, int frameWidth, int frameHeight) {
		// The frame count is how many frame widths fit across the picture, at least one; a picture
		// 64 pixels wide with 16-pixel frames gives 4.
		setFrames(picture, 0, 0, frameWidth, frameHeight,
				Math.max(1, picture.getWidth() / frameWidth));
	}

	public final void setAnimation(byte[] frames) {
		sequence = frames;
		sequenceIndex = 0;
		frame = frames == null ? 0 : frames[0];
	}

	public final void setFrame(int index) {
		frame = index;
	}

	public final void nextFrame() {
		if (sequence == null) {
			frame = (frame + 1) % frameCount;
			return;
		}
		sequenceIndex = (sequenceIndex + 1) % sequence.length;
		frame = sequence[sequenceIndex];
	}

	public final void setPosition(int left, int top) {
		x = left;
		y = top;
	}

	public final void paint(Graphics g) {
		if (image == null) {
			return;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		g.clipRect(x, y, width, height);
		// With width 16, origin 0 and frame 2, the strip is drawn 32 pixels further left, so its
		// third frame lands in the clip.
		g.drawImage(image, x - originX - frame * width, y - originY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void release() {
		image = null;
	}
}
