/*
 * Counts strings in a TreeMap, so getCounts iterates in key order. A key never added reads 0, and
 * getCounts returns the live map itself, not a copy.
 */
package oracle.rat.tfa.tnt;

import java.util.Map;
import java.util.TreeMap;

/**
 * Counts occurrences per key.
 */
public class HashCounter {

	private final Map<String,Integer> counts = new TreeMap<String,Integer>();

	public void add(String key) {
		counts.put(key, getCount(key) + 1);
	}

	public int getCount(String key) {
		Integer c = counts.get(key);
		return c == null ? 0 : c;
	}

	/**
	 * The counts by key, in key order.
	 */
	public Map<String,Integer> getCounts() {
		return counts;
	}

	public String toString() {
		return counts.toString();
	}
}
