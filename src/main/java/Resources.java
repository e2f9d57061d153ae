/*
 * Static helpers for drawing text and images with optional centring and a drop shadow, for
 * one-record RMS storage, for choosing a text panel layout by screen size, and for loading
 * resources and images. A resource is either a separate jar file or an entry of one packed file,
 * whose index loadIndex reads into entryIndex after setResourcePath. openStream sets the shared
 * resourceLength and readResource relies on it, so each openStream must be followed by its read
 * before another call. Centring works only after a Resources has been built with a GameCanvas.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Resources {

	private static GameCanvas owner;
	private static int shadowColor;
	private static String resourcePath;
	private static Hashtable entryIndex;
	private static int resourceLength;

	static {
		Resources.owner = null;
		Resources.shadowColor = 6316128;
	}

	public Resources(GameCanvas owner) {
		Resources.owner = owner;
	}

	public Resources() {
	}

	public static final void setDrawColor(Graphics graphics, int color) {
		graphics.setColor(color);
	}

	public static final void setRgbColor(Graphics graphics, int r, int g, int b) {
		graphics.setColor(r & 255, g & 255, b & 255);
	}

	public static final Font createFont(int face, int style, int size) {
		return Font.getFont(face, style, size);
	}

	public static final void setFont(Graphics graphics, Font font) {
		graphics.setFont(font);
	}

	public static final Font currentFont(Graphics graphics) {
		return graphics.getFont();
	}

	public static final void drawText(Graphics graphics, String s, int x, int y,
			int anchor) {
		// Flag 0x1 centres horizontally and 0x2 vertically on the GameCanvas screen, replacing x
		// or y; 128 alone means shadow only. Example: screenWidth 176 and a 60-pixel string give x
		// 58.
		if (anchor != 0 && anchor != 128 && Resources.owner != null) {
			if ((anchor & 0x1) != 0x0) {
				x = (GameCanvas.screenWidth - graphics.getFont().stringWidth(s)) / 2;
			}
			if ((anchor & 0x2) != 0x0) {
				y = (GameCanvas.screenHeight - graphics.getFont().getHeight()) / 2;
			}
		}
		// Flag 0x80 first draws the string in shadowColor one pixel up and left, then restores the
		// caller's colour.
		if ((anchor & 0x80) != 0x0) {
			int color = graphics.getColor();
			graphics.setColor(Resources.shadowColor);
			graphics.drawString(s, x - 1, y - 1, 0);
			graphics.setColor(color);
		}
		graphics.drawString(s, x, y, 0);
	}

	public static final void drawChar(Graphics graphics, char c, int x, int y,
			int anchor) {
		if ((anchor & 0x80) != 0x0) {
			int color = graphics.getColor();
			graphics.setColor(Resources.shadowColor);
			graphics.drawChar(c, x - 1, y - 1, 0);
			graphics.setColor(color);
		}
		graphics.drawChar(c, x, y, 0);
	}

	public static final int charWidth(Font font, char ch) {
		return font.charWidth(ch);
	}

	public static final void drawImage(Graphics graphics, Image image, int x,
			int y, int anchor) {
		if (anchor != 0 && anchor != 128 && Resources.owner != null) {
			if ((anchor & 0x1) != 0x0) {
				x = (GameCanvas.screenWidth - image.getWidth()) / 2;
			}
			if ((anchor & 0x2) != 0x0) {
				y = (GameCanvas.screenHeight - image.getHeight()) / 2;
			}
		}
		graphics.drawImage(image, x, y, 0);
	}

	public static final void saveRecord(String storename, byte[] record) {
		// Each store holds a single record: the old store is deleted first so the new data becomes
		// its only record, and errors are swallowed.
		RecordStore store = null;
		if (storename == null || record == null) {
			return;
		}
		try {
			RecordStore.deleteRecordStore(storename);
		} catch (Exception exception) {
		}
		try {
			(store = RecordStore.openRecordStore(storename, true)).addRecord(
					record, 0, record.length);
		} catch (Exception exception2) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception exception3) {
		}
	}

	/**
	 * Opening with create set means a missing store is created empty and null is returned;
	 * otherwise the record with ID 1 is returned.
	 */
	public static final byte[] loadRecord(String storename) {
		byte[] record = null;
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(storename, true))
					.getNumRecords() != 0) {
				record = store.getRecord(1);
			}
		} catch (Exception exception) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception exception2) {
		}
		return record;
	}

	/**
	 * Either side at or below a threshold picks the smaller layout. Example: 176 by 208 falls
	 * under 230 and gets SIZE_MEDIUM, while 240 by 320 gets SIZE_LARGE. Up to 100 the panel starts
	 * at 0,0 instead of 8,8.
	 */
	public static final void fitToScreen(TextPanel panel, int width, int height) {
		if (height <= 100 || width <= 100) {
			panel.setBounds(0, 0, width - 8, height - 1, Font.SIZE_SMALL);
			return;
		}
		if (height <= 120 || width <= 120) {
			panel.setBounds(8, 8, width - 8, height - 8, Font.SIZE_SMALL);
		} else if (height <= 230 || width <= 230) {
			panel.setBounds(8, 8, width - 8, height - 8, Font.SIZE_MEDIUM);
		} else {
			panel.setBounds(8, 8, width - 8, height - 8, Font.SIZE_LARGE);
		}
	}

	public final void setResourcePath(String path) {
		// The same reference or an equal string keeps the loaded index. Any other path clears it
		// and reloads, and a null path leaves it empty.
		if (Resources.resourcePath == path) {
			return;
		}
		if (Resources.resourcePath != null) {
			if (path != null
					&& Resources.resourcePath.compareTo(path) == 0) {
				return;
			}
			if (Resources.entryIndex != null) {
				Resources.entryIndex.clear();
			}
		}
		Resources.resourcePath = path;
		if (Resources.entryIndex == null) {
			Resources.entryIndex = new Hashtable();
		}
		loadIndex();
	}

	public final byte[] readResource(String fileName) {
		byte[] bytes = null;
		InputStream resourceStream = null;
		ByteArrayOutputStream baos = null;
		if ((resourceStream = openStream(fileName)) == null) {
			return null;
		}
		try {
			// A length of -1 from a standalone file means read to the end of the stream. A
			// positive length from the packed file reads exactly that many bytes from the entry's
			// offset.
			if (Resources.resourceLength <= 0) {
				int b = 0;
				baos = new ByteArrayOutputStream();
				while ((b = resourceStream.read()) >= 0) {
					baos.write(b);
				}
			} else {
				baos = new ByteArrayOutputStream();
				for (int i = 0; i < Resources.resourceLength; ++i) {
					baos.write(resourceStream.read());
				}
			}
			bytes = baos.toByteArray();
		} catch (Exception exception) {
		}
		try {
			if (baos != null) {
				baos.close();
			}
		} catch (Exception exception2) {
		}
		try {
			if (resourceStream != null) {
				resourceStream.close();
			}
		} catch (Exception exception3) {
		}
		System.gc();
		return bytes;
	}

	// Index entries: zero-terminated name, 3-byte length, 3-byte offset; the first offset marks the end of the index.
	public final void loadIndex() {
		InputStream stream = null;
		if (Resources.resourcePath == null) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		int entryOffset = 0;
		int dataOffset = 0;
		try {
			stream = this.getClass().getResourceAsStream(Resources.resourcePath);
			while (true) {
				buf.setLength(0);
				// entryOffset counts index bytes consumed, and the first entry's offset equals the
				// index size, so the loop stops when they meet. Example: a single entry named
				// "/a.png" takes 6 + 1 + 6 = 13 bytes, its offset is 13, and reading ends after
				// it.
				if (dataOffset != 0 && entryOffset >= dataOffset) {
					break;
				}
				int nameChar;
				while ((nameChar = stream.read()) > 0) {
					buf.append((char) nameChar);
					++entryOffset;
				}
				++entryOffset;
				if (nameChar < 0) {
					break;
				}
				Resources.resourceLength = stream.read() << 16 | stream.read() << 8 | stream.read();
				int offset = stream.read() << 16 | stream.read() << 8 | stream.read();
				if (dataOffset == 0) {
					dataOffset = offset;
				}
				entryOffset += 6;
				// Each entry is kept as an "offset,length" string that openStream splits again.
				// Since openStream prefixes keys with '/', only names stored with a leading '/'
				// can be found.
				Resources.entryIndex.put(buf.toString(),
						new StringBuffer().append(offset).append(",")
								.append(Resources.resourceLength).toString());
			}
		} catch (Exception exception) {
		}
		try {
			if (stream != null) {
				stream.close();
			}
		} catch (Exception exception2) {
		}
	}

	public final InputStream openStream(String key) {
		InputStream stream = null;
		if (key.length() > 0 && key.charAt(0) != '/') {
			key = "/" + key;
		}
		try {
			if ((stream = this.getClass().getResourceAsStream(key)) != null) {
				Resources.resourceLength = -1;
				return stream;
			}
		} catch (Exception exception) {
		}
		if (Resources.resourcePath == null) {
			return null;
		}
		String entry;
		if ((entry = (String) Resources.entryIndex.get(key)) == null) {
			return null;
		}
		int divider;
		if ((divider = entry.indexOf(',')) < 0) {
			return null;
		}
		int offset = Integer.parseInt(entry.substring(0, divider));
		Resources.resourceLength = Integer.parseInt(entry.substring(divider + 1));
		try {
			if ((stream = this.getClass().getResourceAsStream(Resources.resourcePath)) != null) {
				long skipped;
				// skip may move fewer bytes than asked, so it repeats until the offset is reached
				// or it stops advancing.
				while (offset > 0 && (skipped = stream.skip(offset)) > 0) {
					offset -= skipped;
				}
			}
		} catch (Exception exception2) {
		}
		return stream;
	}

	public final Image loadImage(String key) {
		Image image = null;
		try {
			image = Image.createImage(key);
		} catch (Exception exception) {
		}
		try {
			if (image == null) {
				image = Image.createImage(key + ".png");
			}
		} catch (Exception exception2) {
		}
		// The byte-based fallback runs only if the .jpg attempt throws. It reads through
		// readResource, so it also finds entries of the packed file.
		try {
			if (image == null) {
				image = Image.createImage(key + ".jpg");
			}
		} catch (Exception exception3) {
			try {
				byte[] bytes = null;
				if ((key.endsWith(".png") || key.endsWith(".jpg"))
						&& (bytes = readResource(key)) != null) {
					image = Image.createImage(bytes, 0, bytes.length);
					System.gc();
				} else if ((bytes = readResource(key + ".png")) != null) {
					image = Image.createImage(bytes, 0, bytes.length);
					System.gc();
				} else if ((bytes = readResource(key + ".jpg")) != null) {
					image = Image.createImage(bytes, 0, bytes.length);
					System.gc();
				}
			} catch (Exception exception4) {
			}
		}
		return image;
	}

	/**
	 * Maps 0 to 255 onto Java's signed byte range: 200 becomes -56 and 255 becomes -1.
	 */
	private static byte toSignedByte(final int b) {
		if (b < 128) {
			return (byte) b;
		}
		return (byte) -(256 - b);
	}

	private static byte toSignedByte(final long b) {
		if (b < 128L) {
			return (byte) b;
		}
		return (byte) -(256L - b);
	}

	public final Image loadRecoloredImage(String key, int orMask, short[] colorPairs) {
		byte[] png;
		if ((png = readResource(key)) == null) {
			return null;
		}
		return this.recolorImage(png, colorPairs);
	}

	// Replaces colours in the PNG palette (PLTE chunk) by the pairs in colorPairs and recomputes the chunk CRC.
	public final Image recolorImage(byte[] png, short[] colorPairs) {
		int dataOffset = 0;
		while (dataOffset < png.length - 4
				&& (png[dataOffset] != 80 || png[dataOffset + 1] != 76
						|| png[dataOffset + 2] != 84 || png[dataOffset + 3] != 69)) {
			++dataOffset;
		}
		// Steps back to the low two bytes of the chunk's 4-byte length; the high two are not read.
		// When no palette is found the scan stops at length - 4, and this read returns there, so
		// the test below skips recolouring.
		dataOffset -= 2;
		int paletteLength = ((png[dataOffset++] & 0xFF) << 8) + (png[dataOffset++] & 0xFF);
		if (dataOffset != png.length - 4) {
			// dataStart is at the chunk type, the start of the range the CRC covers.
			int dataStart = dataOffset;
			final int end = dataOffset + 4 + paletteLength;
			dataOffset += 4;
			int x;
			for (x = dataOffset; x < end && x < png.length - 3; x += 3) {
				// Each group of six values is a source RGB and a target RGB, and a trailing
				// partial group is ignored. Groups are tried in order on the same entry, so A to B
				// followed by B to C turns A into C.
				for (int i = 0; i / 6 < colorPairs.length / 6; i += 6) {
					if ((png[x]) == toSignedByte(colorPairs[i])
							&& (png[x + 1]) == toSignedByte(colorPairs[i + 1])
							&& (png[x + 2]) == toSignedByte(colorPairs[i + 2])) {
						png[x] = toSignedByte(colorPairs[i + 3]);
						png[x + 1] = toSignedByte(colorPairs[i + 4]);
						png[x + 2] = toSignedByte(colorPairs[i + 5]);
					}
				}
			}
			long crc;
			crc = crc32(png, dataStart, paletteLength + 4);
			// x has stepped past the last palette entry and now points at the chunk's CRC, which
			// is written big-endian.
			png[x] = toSignedByte(crc >> 24 & 0xFFL);
			png[x + 1] = toSignedByte(crc >> 16 & 0xFFL);
			png[x + 2] = toSignedByte(crc >> 8 & 0xFFL);
			png[x + 3] = toSignedByte(crc & 0xFFL);
		}
		return Image.createImage(png, 0, png.length);
	}

	public static final long crc32(byte[] data, int offset, int length) {
		// Bitwise reflected CRC-32 with polynomial 0xEDB88320, the one PNG uses; "123456789" gives
		// 0xCBF43926.
		long crc = 0xFFFFFFFFL;
		for (int i = 0; i < length; i++) {
			crc ^= (data[(i + offset)] & 0xFF);
			for (int j = 0; j < 8; j++) {
				crc = (crc & 0x1) != 0 ? 0xEDB88320L ^ crc >> 1 : crc >> 1;
			}
		}
		return crc ^ 0xFFFFFFFFL;
	}

}
