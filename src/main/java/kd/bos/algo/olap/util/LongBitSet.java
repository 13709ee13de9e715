/*
 * Long-indexed counterpart of the int bit set; cardinate counts the set indexes.
 */
package kd.bos.algo.olap.util;

public interface LongBitSet {

    public void set(long index);
	
	public boolean get(long index);
	
	public void remove(long index);
	
	public long cardinate();
}
