/*
 * Int-indexed bit set contract; cardinate returns how many indexes are set.
 */
package kd.bos.algo.olap.util;

public interface IntBitSet {
    public void set(int index);
	
	public boolean get(int index);
	
	public void remove(int index);
	
	public int cardinate();
}
