/*
 * Map keyed by primitive long; entries exposes key/value pairs whose values can be replaced
 * through setValue.
 */
package kd.bos.algo.olap.util;

public interface LongObjectMap<V> {
	V get(long key);

	V put(long key, V val);

	V remove(long key);

    Iterable<PrimitiveEntry<V>> entries();
    
    boolean containsKey(long key);
    
    int size();

    static public interface PrimitiveEntry<V> {
    	long key();
    	V value();
        void setValue(V value);
    }
}
