/*
 * Same scheme over one long: bit i of v marks index i, and size is recomputed with Long.bitCount
 * on each change.
 */
package kd.bos.algo.olap.util;

public final class PrivateLongBitSet implements LongBitSet{
    private long v = 0L;
	private long size = 0L;
	PrivateLongBitSet(){
	}
	public void set(long index){
		v  = (v | (1L << index));
		size = Long.bitCount(v);
	}
	
	public boolean get(long index){
		return ((v & (1L << index)) != 0);
	}
	
	public void remove(long index){
		v = (v & (~(1L << index)));
		size = Long.bitCount(v);
	}
	
	public long cardinate(){
		return size;
	}
}
