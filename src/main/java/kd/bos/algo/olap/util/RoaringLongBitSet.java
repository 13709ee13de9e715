/*
 * Backs the long bit set with a Roaring64NavigableMap and adds in-place and/or, with cardinality
 * and memory size reported as longs.
 */
package kd.bos.algo.olap.util;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * @description RoaringLongBitSet  ->LongBitSet;
 */
public class RoaringLongBitSet  implements LongBitSet  {
    private Roaring64NavigableMap roar = new Roaring64NavigableMap();
	@Override
	public void set(long index) {
		roar.add(index);
	}

	@Override
	public boolean get(long index) {
		return roar.contains(index);
	}

	@Override
	public void remove(long index) {
		roar.removeLong(index);
	}
	
	/**
	 * Both and and or cast the argument to RoaringLongBitSet, so passing any other LongBitSet
	 * throws ClassCastException.
	 */
	public void and(LongBitSet another){
		roar.and(((RoaringLongBitSet)another).roar);
	}
	
	public void or(LongBitSet another){
		roar.or(((RoaringLongBitSet)another).roar);
	}
	
	public long cardinate(){
		return roar.getLongCardinality();
	}
	
	public long memorySize(){
		return roar.getLongSizeInBytes();
	}
}
