/*
 * Stores membership as bits of one int and recounts them with Integer.bitCount after every set or
 * remove, so cardinate just returns the cached count.
 */
package kd.bos.algo.olap.util;

public final class PrivateIntBitSet implements IntBitSet{
    private int v = 0;
	private int size = 0;
	PrivateIntBitSet(){
	}
	public void set(int index){
		v  = (int) ( v | (1L << index));
		size = Integer.bitCount(v);
	}
	
	public boolean get(int index){
		return ((v & (1L << index)) != 0);
	}
	
	public void remove(int index){
		v = (int) (v & (~(1L << index)));
		size = Integer.bitCount(v);
	}
	
	public int cardinate(){
		return size;
	}
}
