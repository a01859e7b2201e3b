/*
 * Copies a collection of Integer values into a primitive int array in iteration order; null or
 * empty input returns an empty array.
 */
package de.calbeto.musicfolderplayer;

import java.util.Collection;
import java.util.Iterator;

public class CollectionUtils {

	public static int[] toIntArray(Collection<Integer> ids) {
		if( ids == null || ids.size() == 0) {
			return new int[0];
		}
		int result[] = new int[ids.size()];
		int count = 0;
		Iterator<Integer> iterator = ids.iterator();
		while (iterator.hasNext()) {
			result[count++] = iterator.next().intValue();
		}
		return result;
	}
	
}
