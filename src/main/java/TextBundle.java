/*
 * Loads key=value text from name.dat and serves it through getText; when that file is missing it
 * merges name0.dat to name14.dat instead. A "domain" line starts a section whose following keys
 * are stored as domain.key. The first domain found becomes the prefix that getText tries before
 * the bare key. Missing keys return the "Text is missing!" text, which hasText tests for.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

public final class TextBundle {

	public String prefix;
	private final StringBuffer keyBuffer;
	public Vector domains;
	private final Hashtable strings;

	private static final Resources loader = new Resources();

	public TextBundle(String name) throws IllegalArgumentException {
		this.keyBuffer = new StringBuffer();
		this.strings = new Hashtable();
		StringBuffer buffer = new StringBuffer(10);
		if (name == null) {
			throw new IllegalArgumentException("n");
		}
		String path;
		if (!name.endsWith(".dat")) {
			path = name + ".dat";
		} else {
			path = name;
		}
		domains = new Vector(5, 3);
		byte[] data;
		// Without the single file, each numbered part that exists is parsed in turn; if none
		// exists, IllegalArgumentException is raised.
		if ((data = loader.readResource(path)) == null) {
			int found = 0;
			for (int n = 0; n < 15; ++n) {
				buffer.setLength(0);
				buffer.append(name);
				buffer.append(n);
				buffer.append(".dat");
				byte[] part;
				if ((part = loader.readResource(buffer.toString())) == null) {
					continue;
				}
				loadBytes(part);
				found = 1;
			}
			if (found == 0) {
				throw new IllegalArgumentException("u");
			}
		} else {
			loadBytes(data);
		}
		if (domains.size() != 0) {
			setPrefix((String) domains.elementAt(0));
		}
		System.gc();
	}

	public final void loadBytes(byte[] data) {
		if (data == null) {
			return;
		}
		writeLengthHeader(data);
		ByteArrayInputStream bis = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(bis);
		try {
			String text;
			if ((text = input.readUTF()) != null) {
				parseProperties(text);
			}
		} catch (Exception exception) {
		}
		try {
			input.close();
		} catch (Exception exception) {
		}
		try {
			bis.close();
		} catch (Exception exception) {
		}
	}

	// Overwrites the first bytes with a UTF length prefix so the whole buffer reads as one string.
	private void writeLengthHeader(byte[] data) {
		// The buffer is changed in place. Bytes 0 and 1 become the big-endian count of the
		// remaining bytes for readUTF, and byte 2 becomes a space that trimming later drops, so
		// the first three bytes of each file carry no text. Example: a 100-byte file reads as one
		// 98-byte string.
		data[0] = (byte) (data.length - 2 >> 8 & 255);
		data[1] = (byte) (data.length - 2 & 255);
		data[2] = 32;
	}

	private void parseProperties(String input) {
		String base = null;
		StringBuffer key = new StringBuffer();
		StringBuffer value = new StringBuffer();
		for (int i = 0; i < input.length();) {
			key.setLength(0);
			// The key runs to the next '=' and the value to the end of the line; runs of line
			// breaks between entries are skipped.
			while (i < input.length() && input.charAt(i) != '=') {
				key.append(input.charAt(i++));
			}
			++i;
			value.setLength(0);
			while (i < input.length() && input.charAt(i) != '\n'
					&& input.charAt(i) != '\r') {
				value.append(input.charAt(i++));
			}

			while (i < input.length() && (input.charAt(i) == '\n' || input.charAt(i) == '\r'))
				i++;
			String keyStr = key.toString();
			String valueStr = value.toString();
			String trimmedKey = keyStr.trim();
			String trimmedValue = valueStr.trim();
			keyBuffer.setLength(0);
			// keyBuffer is reused here to build the unescaped value. The value is trimmed before
			// unescaping, so \s keeps an intended edge space, and "Hello\sWorld" reads as "Hello
			// World". Unknown escapes keep their backslash, as does a trailing one.
			for (int j = 0; j < trimmedValue.length(); ++j) {

				if (trimmedValue.charAt(j) != '\\' || j + 1 == trimmedValue.length()) {

					keyBuffer.append(trimmedValue.charAt(j));
				} else {

					switch (trimmedValue.charAt(++j)) {
					case 'r': {
						keyBuffer.append('\r');
						break;
					}
					case 'n': {
						keyBuffer.append('\n');
						break;
					}
					case 't': {
						keyBuffer.append('\t');
						break;
					}
					case '\\': {
						keyBuffer.append('\\');
						break;
					}
					case 's': {
						keyBuffer.append(' ');
						break;
					}
					default: {
						keyBuffer.append('\\');
						keyBuffer.append(trimmedValue.charAt(j));
						break;
					}
					}
				}
			}
			String text = new String(keyBuffer);
			if (trimmedKey.length() == 0 || text.length() == 0) {
				continue;
			}
			// base is local, so a domain lasts only until the next domain line in this one file,
			// and a key before any domain is stored unprefixed. Example: domain=menu then
			// start=Play stores "menu.start".
			if (trimmedKey.equals("domain")) {
				base = text;
				domains.addElement(text);
			} else {
				if (base != null) {
					trimmedKey = base + "." + trimmedKey;
				}
				strings.put(trimmedKey, text);
			}
		}
	}

	public final void setPrefix(String newPrefix) {
		if (newPrefix != null) {
			prefix = newPrefix;
		} else {
			prefix = null;
		}
	}

	public final int getDomainCount() {
		return domains.size();
	}

	public final boolean hasText(String key) {
		if (getText(key).compareTo("Text is missing!") != 0) {
			return true;
		}
		return false;
	}

	public final String getText(String key) {
		String orig = key;
		if (prefix != null) {
			keyBuffer.setLength(0);
			keyBuffer.append(prefix);
			keyBuffer.append('.');
			keyBuffer.append(key);
			key = new String(keyBuffer);
		}
		String value;
		if ((value = (String) strings.get(key)) == null) {
			// orig != key holds only when a prefix was added, so the bare key is tried as a
			// fallback.
			if (orig != key && (value = (String) strings.get(orig)) != null) {
				return value;
			}
			value = "Text is missing!";
		}
		return value;
	}
}
