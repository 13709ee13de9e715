/*
 * Implements LongObjectMap by boxing each long key into a Long in a backing HashMap, so every
 * operation is a thin delegation. Lookups, puts and removals return what HashMap returns. The
 * entries() view wraps each HashMap entry in a small adapter that unboxes the key and writes
 * values through. The map is not synchronized.
 */
package kd.bos.algo.olap.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * LongObjectMap on a HashMap. Any long is a valid key, and null values can be stored.
 */
public class LongObjectHashMap<V> implements LongObjectMap<V> {
	private HashMap<Long, V> map = new HashMap<Long, V>();

	@Override
	public V get(long key) {
		// The key is autoboxed for the lookup. A null result means either that the key is absent
		// or that null is stored under it; containsKey tells the two apart.
		return map.get(key);
	}

	@Override
	public V put(long key, V val) {
		// Returns the previous value or null, with the same ambiguity as get when null values are
		// stored.
		return map.put(key, val);
	}

	@Override
	public V remove(long key) {
		return map.remove(key);
	}

	/**
	 * A live view: setValue on an entry writes into the map.
	 */
	@Override
	public Iterable<PrimitiveEntry<V>> entries() {
		// Each iteration starts a fresh iterator over the HashMap's entry set. Adding a new key
		// while iterating makes the next step throw ConcurrentModificationException, and remove()
		// is not supported.
		return () -> new Iterator<PrimitiveEntry<V>>() {
			private Iterator<Map.Entry<Long, V>> it = map.entrySet().iterator();

			@Override
			public boolean hasNext() {
				return it.hasNext();
			}

			@Override
			public PrimitiveEntry<V> next() {
				// The wrapper holds the live HashMap entry, so setValue writes straight into the
				// map.
				return new Entry<V>(it.next());
			}
		};
	}

	@Override
	public boolean containsKey(long key) {
		return map.containsKey(key);
	}

	@Override
	public int size() {
		return map.size();
	}

	public void clear() {
		map.clear();
	}

	private static class Entry<V> implements PrimitiveEntry<V> {
		private Map.Entry<Long, V> entry;

		Entry(Map.Entry<Long, V> entry) {
			this.entry = entry;
		}

		@Override
		public long key() {
			return entry.getKey();
		}

		@Override
		public V value() {
			return entry.getValue();
		}

		@Override
		public void setValue(V value) {
			entry.setValue(value);
		}
	}
}
