/*
 * Bounded string-keyed cache that evicts the least recently used entry once it holds more than
 * capacity entries, with lookup and removal by key prefix.
 */
package entity.dao;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LRUCache<T> {

	private final Map<String, T> cache;

	public LRUCache(int capacity) {
		// Access order (true) moves each read or written key to the newest end, and
		// removeEldestEntry drops the oldest entry once a put pushes size past capacity.
		this.cache = Collections.synchronizedMap(new LinkedHashMap<String, T>(capacity, 0.75f, true) {
			private static final long serialVersionUID = -1236481390177598762L;

			@Override
			protected boolean removeEldestEntry(Map.Entry<String, T> eldest) {
				return size() > capacity;
			}
		});
	}

	public void set(String key, T value) {
		synchronized (cache) {
			cache.put(key, value);
		}
	}

	public T get(String key) {
		synchronized (cache) {
			return cache.get(key);
		}
	}

	public List<T> getAll(String key) {
		List<T> ret = new LinkedList<T>();

		Set<String> keys = new HashSet<String>();

		synchronized (cache) {
			// Iterating a synchronized map's key set requires holding the map's lock.
			for (String k : cache.keySet()) {
				if (k.startsWith(key))
					keys.add(k);
			}
		}

		// Values are fetched outside the lock, and each get refreshes that key's recency; a key
		// removed in between adds null.
		for (String k : keys)
			ret.add(get(k));

		return ret;
	}

	public void remove(String key) {
		synchronized (cache) {
			cache.remove(key);
		}
	}

	public void removeAll(String key) {
		Set<String> toRemove = new HashSet<String>();

		synchronized (cache) {
			// Matching keys are collected before any removal, so the key set is not changed while
			// it is iterated.
			for (String k : cache.keySet()) {
				if (k.startsWith(key))
					toRemove.add(k);
			}

			for (String k : toRemove)
				cache.remove(k);

		}

	}

}
