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
		if (anchor != 0 && anchor != 128 && Resources.owner != null) {
			if ((anchor & 0x1) != 0x0) {
				x = (GameCanvas.screenWidth - graphics.getFont().stringWidth(s)) / 2;
			}
			if ((anchor & 0x2) != 0x0) {
				y = (GameCanvas.screenHeight - graphics.getFont().getHeight()) / 2;
			}
		}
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

	public static final byte[] loadRecord(String filename) {
		byte[] record = null;
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore(filename, true))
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

	public static final void fitToScreen(TextPanel panel, int sw, int sh) {
		if (sh <= 100 || sw <= 100) {
			panel.setBounds(0, 0, sw - 8, sh - 1, Font.SIZE_SMALL);
			return;
		}
		if (sh <= 120 || sw <= 120) {
			panel.setBounds(8, 8, sw - 8, sh - 8, Font.SIZE_SMALL);
		} else if (sh <= 230 || sw <= 230) {
			panel.setBounds(8, 8, sw - 8, sh - 8, Font.SIZE_MEDIUM);
		} else {
			panel.setBounds(8, 8, sw - 8, sh - 8, Font.SIZE_LARGE);
		}
	}

	public final void setResourcePath(String path) {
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
		byte[] bdata = null;
		InputStream resourceStream = null;
		ByteArrayOutputStream baos = null;
		if ((resourceStream = openStream(fileName)) == null) {
			return null;
		}
		try {
			if (Resources.resourceLength <= 0) {
				int dt = 0;
				baos = new ByteArrayOutputStream();
				while ((dt = resourceStream.read()) >= 0) {
					baos.write(dt);
				}
			} else {
				baos = new ByteArrayOutputStream();
				for (int i = 0; i < Resources.resourceLength; ++i) {
					baos.write(resourceStream.read());
				}
			}
			bdata = baos.toByteArray();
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
		return bdata;
	}

	// Index entries: zero-terminated name, 3-byte length, 3-byte offset; the first offset marks the end of the index.
	public final void loadIndex() {
		InputStream dis = null;
		if (Resources.resourcePath == null) {
			return;
		}
		StringBuffer buf = new StringBuffer();
		int entryOffset = 0;
		int dataOffset = 0;
		try {
			dis = this.getClass().getResourceAsStream(Resources.resourcePath);
			while (true) {
				buf.setLength(0);
				if (dataOffset != 0 && entryOffset >= dataOffset) {
					break;
				}
				int nameChar;
				while ((nameChar = dis.read()) > 0) {
					buf.append((char) nameChar);
					++entryOffset;
				}
				++entryOffset;
				if (nameChar < 0) {
					break;
				}
				Resources.resourceLength = dis.read() << 16 | dis.read() << 8 | dis.read();
				int offset = dis.read() << 16 | dis.read() << 8 | dis.read();
				if (dataOffset == 0) {
					dataOffset = offset;
				}
				entryOffset += 6;
				Resources.entryIndex.put(buf.toString(),
						new StringBuffer().append(offset).append(",")
								.append(Resources.resourceLength).toString());
			}
		} catch (Exception exception) {
		}
		try {
			if (dis != null) {
				dis.close();
			}
		} catch (Exception exception2) {
		}
	}

	public final InputStream openStream(String key) {
		InputStream dis = null;
		if (key.length() > 0 && key.charAt(0) != '/') {
			key = "/" + key;
		}
		try {
			if ((dis = this.getClass().getResourceAsStream(key)) != null) {
				Resources.resourceLength = -1;
				return dis;
			}
		} catch (Exception exception) {
		}
		if (Resources.resourcePath == null) {
			return null;
		}
		String data;
		if ((data = (String) Resources.entryIndex.get(key)) == null) {
			return null;
		}
		int divider;
		if ((divider = data.indexOf(',')) < 0) {
			return null;
		}
		int offset = Integer.parseInt(data.substring(0, divider));
		Resources.resourceLength = Integer.parseInt(data.substring(divider + 1));
		try {
			if ((dis = this.getClass().getResourceAsStream(Resources.resourcePath)) != null) {
				long skipped;
				while (offset > 0 && (skipped = dis.skip(offset)) > 0) {
					offset -= skipped;
				}
			}
		} catch (Exception exception2) {
		}
		return dis;
	}

	public final Image loadImage(String key) {
		Image data = null;
		try {
			data = Image.createImage(key);
		} catch (Exception exception) {
		}
		try {
			if (data == null) {
				data = Image.createImage(key + ".png");
			}
		} catch (Exception exception2) {
		}
		try {
			if (data == null) {
				data = Image.createImage(key + ".jpg");
			}
		} catch (Exception exception3) {
			try {
				byte[] adata = null;
				if ((key.endsWith(".png") || key.endsWith(".jpg"))
						&& (adata = readResource(key)) != null) {
					data = Image.createImage(adata, 0, adata.length);
					System.gc();
				} else if ((adata = readResource(key + ".png")) != null) {
					data = Image.createImage(adata, 0, adata.length);
					System.gc();
				} else if ((adata = readResource(key + ".jpg")) != null) {
					data = Image.createImage(adata, 0, adata.length);
					System.gc();
				}
			} catch (Exception exception4) {
			}
		}
		return data;
	}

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

	public final Image loadRecoloredImage(String key, int orMask, short[] tRGB) {
		byte[] imgb;
		if ((imgb = readResource(key)) == null) {
			return null;
		}
		return this.recolorImage(imgb, tRGB);
	}

	// Replaces colours in the PNG palette (PLTE chunk) by the pairs in tRGB and recomputes the chunk CRC.
	public final Image recolorImage(byte[] pb, short[] tRGB) {
		int dataOffset = 0;
		while (dataOffset < pb.length - 4
				&& (pb[dataOffset] != 80 || pb[dataOffset + 1] != 76
						|| pb[dataOffset + 2] != 84 || pb[dataOffset + 3] != 69)) {
			++dataOffset;
		}
		dataOffset -= 2;
		int paletteLength = ((pb[dataOffset++] & 0xFF) << 8) + (pb[dataOffset++] & 0xFF);
		if (dataOffset != pb.length - 4) {
			int dataStart = dataOffset;
			final int end = dataOffset + 4 + paletteLength;
			dataOffset += 4;
			int x;
			for (x = dataOffset; x < end && x < pb.length - 3; x += 3) {
				for (int i = 0; i / 6 < tRGB.length / 6; i += 6) {
					if ((pb[x]) == toSignedByte(tRGB[i])
							&& (pb[x + 1]) == toSignedByte(tRGB[i + 1])
							&& (pb[x + 2]) == toSignedByte(tRGB[i + 2])) {
						pb[x] = toSignedByte(tRGB[i + 3]);
						pb[x + 1] = toSignedByte(tRGB[i + 4]);
						pb[x + 2] = toSignedByte(tRGB[i + 5]);
					}
				}
			}
			long crc;
			crc = crc32(pb, dataStart, paletteLength + 4);
			pb[x] = toSignedByte(crc >> 24 & 0xFFL);
			pb[x + 1] = toSignedByte(crc >> 16 & 0xFFL);
			pb[x + 2] = toSignedByte(crc >> 8 & 0xFFL);
			pb[x + 3] = toSignedByte(crc & 0xFFL);
		}
		return Image.createImage(pb, 0, pb.length);
	}

	public static final long crc32(byte[] data, int offset, int num) {
		long ac32 = 4294967295L;
		for (int i = 0; i < num; i++) {
			ac32 ^= (data[(i + offset)] & 0xFF);
			for (int j = 0; j < 8; j++) {
				ac32 = (ac32 & 0x1) != 0 ? 0xEDB88320L ^ ac32 >> 1 : ac32 >> 1;
			}
		}
		return ac32 ^ 0xFFFFFFFFL;
	}

}
