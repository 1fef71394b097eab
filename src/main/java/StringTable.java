import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

/**
 * The texts of one language, read from a UTF-8 resource of "key=value" lines; lines starting with
 * '#' are comments. A value may hold several entries separated by '|', read with getIndexed.
 */
public class StringTable {

	private Hashtable table = new Hashtable();

	/** Throws when the resource cannot be read. */
	public StringTable(String name) throws IOException {
		InputStream in = getClass().getResourceAsStream(name);
		if (in == null) {
			throw new IOException("no resource " + name);
		}
		InputStreamReader reader = new InputStreamReader(in, "UTF-8");
		StringBuffer line = new StringBuffer();
		int c;
		do {
			c = reader.read();
			if (c == '\n' || c == -1) {
				String text = line.toString();
				int eq = text.indexOf('=');
				if (eq > 0 && text.charAt(0) != '#') {
					table.put(text.substring(0, eq).trim(), text.substring(eq + 1).trim());
				}
				line.setLength(0);
			} else if (c != '\r') {
				line.append((char) c);
			}
		} while (c != -1);
		reader.close();
	}

	/** The text of a key; a missing key gives the key itself. */
	public String get(String key) {
		String value = (String) table.get(key);
		return value != null ? value : key;
	}

	/** Entry index of a '|'-separated value. */
	public String getIndexed(String key, int index) {
		String value = get(key);
		int start = 0;
		for (int i = 0; i < index; i++) {
			start = value.indexOf('|', start) + 1;
		}
		int end = value.indexOf('|', start);
		return end < 0 ? value.substring(start) : value.substring(start, end);
	}

	/**
	 * Cuts entry index of a key into lines no wider than width in the font, breaking between
	 * words. The array ends with an empty entry after the last line.
	 */
	public String[] wrap(String key, int index, Font font, int width) {
		String text = getIndexed(key, index);
		Vector lines = new Vector();
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == ' ') {
				// a word that does not fit goes to the next line
				if (font.stringWidth(text.substring(lineStart, i)) > width && lastSpace > lineStart) {
					lines.addElement(text.substring(lineStart, lastSpace));
					lineStart = lastSpace + 1;
				}
				lastSpace = i;
			}
		}
		lines.addElement(text.substring(lineStart));
		lines.addElement("");
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}
}
