/*
 * Orders File objects for listings: folders always come before files, and each group follows its
 * own sort mode and reverse flag, copied from AppState at construction. compare first decides
 * which items are folders, asking the optional StorageHelper through isFileViaSaf. It may then
 * order by last-modified date, newest first. Otherwise it compares upper-cased names, or full
 * paths for folder mode 1. The name comparison skips spaces and zeros, hands digit runs to
 * compareNatural, and falls back to compareNatural on the whole strings. Arguments that are not
 * both File objects are compared by toString.
 */
package de.calbeto.musicfolderplayer;

import java.io.File;
import java.util.Comparator;

/**
 * Sorts folders before files, optionally by modification date,
 * otherwise by a natural (alphanumeric) order of the names.
 */
public class FileComparator implements Comparator {
	/**
	 * Mode 1 orders folders by absolute path and mode 2 by modification date; any other value
	 * orders them by name.
	 */
	private int folderSortMode;
	/**
	 * Mode 1 orders files by modification date; any other value orders them by name.
	 */
	private int fileSortMode;
	private boolean folderReverse;
	private boolean fileReverse;

	// optional, may be null
	private StorageHelper metadataProvider;

	// true if metadataProvider is set
	private boolean hasMetadataProvider;

	/**
	 * Without a provider, hasMetadataProvider stays false and only plain File checks are used.
	 */
	public FileComparator(AppState as) {
		folderSortMode = as.folderSorting;
		fileSortMode = as.fileSorting;
		folderReverse = as.reverseFolderSorting;
		fileReverse = as.reverseFileSorting;
	}

	public FileComparator(AppState as, StorageHelper metadataProvider) {
		folderSortMode = as.folderSorting;
		fileSortMode = as.fileSorting;
		folderReverse = as.reverseFolderSorting;
		fileReverse = as.reverseFileSorting;

		this.metadataProvider = metadataProvider;
		// A null provider is accepted and behaves like the one-argument constructor.
		hasMetadataProvider = metadataProvider != null;
	}

	/**
	 * Returns char 0 past the end, so compare can detect the end of a string without bounds
	 * checks.
	 */
	static char charOrNull(String s, int p) {
		return p >= s.length() ? 0 : s.charAt(p);
	}

	/**
	 * Returns the longest run starting at ptr that is either all ASCII digits or all non-digits;
	 * "TRACK12B" from 0 gives "TRACK", from 5 gives "12". Requires ptr < strLen.
	 */
	private String nextChunk(String s, int strLen, int ptr) {
		StringBuilder sb = new StringBuilder();
		char ch = s.charAt(ptr);
		sb.append(ch);
		ptr++;
		boolean isDigit = isAsciiDigit(ch);

		if (isDigit) {
			while (ptr < strLen) {
				ch = s.charAt(ptr);
				if (isAsciiDigit(ch)) {
					sb.append(ch);
					ptr++;
				} else {
					break;
				}
			}
		} else {
			while (ptr < strLen) {
				ch = s.charAt(ptr);
				if (isAsciiDigit(ch)) {
					break;
				} else {
					sb.append(ch);
					ptr++;
				}
			}
		}
		return sb.toString();
	}

	private boolean isAsciiDigit(char c) {
		return c >= '0' && c <= '9';
	}

	/**
	 * Walks both strings chunk by chunk. Two digit chunks compare by length first, so a longer
	 * number is larger with no zero stripping, and then digit by digit; any other pair uses
	 * String.compareTo. For example, "A9" vs "A10" has "A" equal and "9" shorter than "10", so the
	 * result is negative.
	 */
	int compareNatural(String s1, String s2) {
		int s1len = s1.length();
		int s2len = s2.length();
		int s1ptr = 0;
		int s2ptr = 0;

		while (s1ptr < s1len && s2ptr < s2len) {
			String s1chunk = nextChunk(s1, s1len, s1ptr);
			s1ptr += s1chunk.length();

			String s2chunk = nextChunk(s2, s2len, s2ptr);
			s2ptr += s2chunk.length();

			int result;
			boolean s1FirstDigit = isAsciiDigit(s1chunk.charAt(0));
			boolean s2FirstDigit = isAsciiDigit(s2chunk.charAt(0));

			if (s1FirstDigit && s2FirstDigit) {
				int lengthdiff = s1chunk.length() - s2chunk.length();
				if (lengthdiff == 0) {
					int chunklen = s1chunk.length();
					for (int i = 0; i < chunklen; i++) {
						result = s1chunk.charAt(i) - s2chunk.charAt(i);
						if (result != 0) {
							return result;
						}
					}
				}
				// Equal-length digit chunks that match give lengthdiff 0, so the loop moves on to
				// the next pair.
				result = lengthdiff;
			} else {
				result = s1chunk.compareTo(s2chunk);
			}
			if (result != 0) {
				return result;
			}
		}
		// All compared chunks were equal, so the shorter string sorts first.
		return s1len - s2len;
	}

	public int compare(Object o1, Object o2) {
		if (o1 instanceof File && o2 instanceof File) {
			// if o1 is a directory and o2 not return -1
			// if o2 is a directory and o1 not return 1

			boolean isFolder1;
			boolean isFolder2;

			if (hasMetadataProvider) {
				// An entry that isFileViaSaf reports as a file never counts as a folder, even if
				// isDirectory is true.
				isFolder1 = !metadataProvider.isFileViaSaf((File) o1) && ((File) o1).isDirectory();
				isFolder2 = !metadataProvider.isFileViaSaf((File) o2) && ((File) o2).isDirectory();
			} else {
				isFolder1 = ((File) o1).isDirectory();
				isFolder2 = ((File) o2).isDirectory();
			}

			if (isFolder1 && !isFolder2) {
				return -1;
			}
			if (!isFolder1 && isFolder2) {
				return 1;
			}

			// use custom sort order of the corresponding type
			final boolean reverse = isFolder1 ? folderReverse : fileReverse;

			// sort by modification date if selected for this type
			if ((isFolder1 && folderSortMode == 2) ||
					(!isFolder1 && fileSortMode == 1)) {
				Long modifiedO1;
				Long modifiedO2;

				if (hasMetadataProvider) {
					// The provider's timestamp wins; a null value falls back to File.lastModified.
					modifiedO1 = metadataProvider.getLastModified((File) o1);
					if (modifiedO1 == null) {
						modifiedO1 = ((File) o1).lastModified();
					}
					modifiedO2 = metadataProvider.getLastModified((File) o2);
					if (modifiedO2 == null) {
						modifiedO2 = ((File) o2).lastModified();
					}
				} else {
					modifiedO1 = ((File) o1).lastModified();
					modifiedO2 = ((File) o2).lastModified();
				}

				// A larger timestamp (newer) sorts first unless reversed; equal dates fall through
				// to the name comparison.
				if (modifiedO1 > modifiedO2) {
					return reverse ? 1 : -1;
				} else if (modifiedO1 < modifiedO2) {
					return reverse ? -1 : 1;
				}
			}

			// folders may be sorted by their full path
			final String s1, s2;
			if (isFolder1 && folderSortMode == 1) {
				s1 = ((File) o1).getAbsolutePath().toUpperCase();
				s2 = ((File) o2).getAbsolutePath().toUpperCase();
			} else {
				s1 = ((File) o1).getName().toUpperCase();
				s2 = ((File) o2).getName().toUpperCase();
			}

			// Separate indices are needed because skipping spaces and zeros can advance the two
			// strings by different amounts.
			int thisMarker = 0;
			int thatMarker = 0;

			while (true) {
				char thisCh = charOrNull(s1, thisMarker);
				char thatCh = charOrNull(s2, thatMarker);

				// skip spaces and zeros, counting the zeros after the last space
				int numZeros1 = 0;
				int numZeros2 = 0;

				while (Character.isSpaceChar(thisCh) || thisCh == '0') {
					if (thisCh == '0') {
						numZeros1++;
					} else {
						numZeros1 = 0;
					}
					thisCh = charOrNull(s1, ++thisMarker);
				}

				while (Character.isSpaceChar(thatCh) || thatCh == '0') {
					if (thatCh == '0') {
						numZeros2++;
					} else {
						numZeros2 = 0;
					}
					thatCh = charOrNull(s2, ++thatMarker);
				}

				// Character.isDigit also accepts non-ASCII digits, while compareNatural chunks
				// only ASCII ones. For "01 A" vs "1 B", the zero is skipped and compareNatural("1
				// A", "1 B") is negative.
				if (Character.isDigit(thisCh) && Character.isDigit(thatCh)) {
					int result = compareNatural(s1.substring(thisMarker), s2.substring(thatMarker));
					if (result != 0) {
						return reverse ? result * -1 : result;
					}
				}

				// For "0" vs "00", both reach the end with 1 and 2 zeros, giving -1.
				if (thisCh == 0 && thatCh == 0) {
					// compare the number of zeros (lower ones are "before")
					return reverse ? (numZeros1 - numZeros2) * -1 : (numZeros1 - numZeros2);
				}

				if (thisCh < thatCh) {
					return reverse ? 1 : -1;
				}

				if (thisCh > thatCh) {
					return reverse ? -1 : 1;
				}

				// Reached only when both characters are equal. Non-digits trigger a natural
				// compare of the whole strings, including the skipped characters. Equal digits
				// advance both indices.
				if (!isAsciiDigit(thisCh) && !isAsciiDigit(thatCh)) {
					// default comparison
					int result = compareNatural(s1, s2);
					return reverse ? result * -1 : result;
				}

				thisMarker++;
				thatMarker++;
			}
		} else {
			// fallback: default comparator
			return o1.toString().compareTo(o2.toString());
		}

	}
}
