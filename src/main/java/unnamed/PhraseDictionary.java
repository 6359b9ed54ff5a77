/*
 * Loads a text table from a resource. The constructor reads the entry count and each entry's value
 * and key. loadPage re-reads the resource to fill the pages slots, first with strings shared by
 * all entries, then with those of one entry. lookupIndex chooses that entry by key and loads it.
 * getPageChars and splitLines read whatever slots are currently loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Text table read from a resource; {@link #lookupIndex} picks an entry by
 * matching its key, and {@link #loadPage} loads that entry's strings.
 */
public final class PhraseDictionary {
	private final String resourcePath;
	private final char[][] pages;
	private final int entryCount;
	private final char[][] values;
	private final char[][] keys;
	/**
	 * -1 until the first load, so the first loadPage call always reads.
	 */
	private int loadedPage;

	public PhraseDictionary(String resourcePath) {
		loadedPage = -1;
		try {
			this.resourcePath = resourcePath;
			DataInputStream stream = 
					new DataInputStream(getClass().getResourceAsStream(resourcePath));
			// The first two bytes hold the header length that loadPage uses to jump past this
			// header.
			stream.skipBytes(2);
			pages = new char[stream.readUnsignedByte()][];
			entryCount = stream.readUnsignedByte();
			values = new char[entryCount][];
			keys = new char[entryCount][];
			for (int i = 0; i < entryCount; i++) {
				values[i] = stream.readUTF().toCharArray();
				keys[i] = stream.readUTF().toCharArray();
			}
			stream.close();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	public final int getEntryCount() {
		return entryCount;
	}

	public final char[] getValue(int i) {
		// Negative indices wrap: with 4 entries, -1 gives 3.
		while (i < 0) {
			i += entryCount;
		}
		return values[i % entryCount];
	}

	/**
	 * The last matching key wins. An '_' or '-' in the input matches any key character.
	 */
	private int findMatch(char[] input, int size) {
		int match = -1;
		for (int i = 0; i < entryCount; i++) {
			if (keys[i].length < size || input.length < size) {
				continue;
			}

			boolean ok = true;
			for (int k = 0; k < size; k++) {
				if ((keys[i][k] != input[k]) && (input[k] != '_') && (input[k] != '-')) {
					ok = false;
					break;
				}
			}

			if (ok) {
				match = i;
			}
		}
		return match;
	}

	public final int lookupIndex(char[] input) {
		int index;

		// Tries 5 characters, then 2, then falls back to entry 0. For example, input "fr_CA"
		// against key "fr_FR" fails at 5 but matches at 2.
		if ((index = findMatch(input, 5)) < 0 && (index = findMatch(input, 2)) < 0) {
			index = 0;
		}

		return loadPage(index);
	}

	public final int loadPage(int i) {
		while (i < 0) {
			i += entryCount;
		}

		i %= entryCount;

		// Results are cached per index. An IOException is swallowed after loadedPage is set, so a
		// failed index is not retried, and unwritten slots keep earlier strings.
		if (loadedPage != i) {
			loadedPage = i;

			try {
				DataInputStream stream = new DataInputStream(getClass()
						.getResourceAsStream(resourcePath));

				stream.skipBytes(stream.readUnsignedShort());

				// strings shared by all entries
				int pageCount = stream.readUnsignedByte();
				while (pageCount > 0) {
					pages[stream.readUnsignedByte()] = stream.readUTF().toCharArray();
					pageCount--;
				}

				stream.skipBytes(loadedPage << 1);
				stream.skipBytes(stream.readUnsignedShort() + 2);

				// strings of the selected entry
				pageCount = stream.readUnsignedByte();
				while (pageCount > 0) {
					pages[stream.readUnsignedByte()] = stream.readUTF().toCharArray();
					pageCount--;
				}

				stream.close();
			} catch (IOException e) {
			}
		}

		return loadedPage;
	}

	public final char[] getPageChars(int i) {
		return pages[i];
	}

	public final String[] splitLines(int i) {
		// One line more than the number of newlines, so a trailing newline yields an empty last
		// string.
		int lineCount = 1;
		int tmpLength = pages[i].length;
		for (int n = 0; n < tmpLength; n++) {
			if (pages[i][n] == '\n') {
				lineCount++;
			}
		}

		String[] lines = new String[lineCount];

		int current = 0;
		for (int j = 0; j < lineCount; j++) {
			int n = 0;
			while ((current + n) < tmpLength) {
				if (pages[i][current + n] == '\n') {
					break;
				}
				n++;
			}

			lines[j] = new String(pages[i], current, n);
			current += n + 1;
		}
		return lines;
	}

	// rethrows any throwable unchanged, checked ones included
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
