/*
 * Backs the int bit set with a RoaringBitmap and adds in-place union and intersection, memory-size
 * reporting, and ascending or descending iteration over the set indexes.
 */
package kd.bos.algo.olap.util;

import org.roaringbitmap.IntIterator;
import org.roaringbitmap.RoaringBitmap;

/**
 * @description RoaringIntBitSet  ->IntBitSet;
 */
public class RoaringIntBitSet  implements IntBitSet  {
    private RoaringBitmap roar = new RoaringBitmap();
    
    public void clear(){
    	roar.clear();
    }
    
	@Override
	public void set(int index) {
		roar.add(index);
	}

	@Override
	public boolean get(int index) {
		return roar.contains(index);
	}

	@Override
	public void remove(int index) {
		roar.remove(index);		
	}
	
    /**
     * Intersects in place; the argument must be a RoaringIntBitSet, because it is cast to reach
     * its bitmap, otherwise ClassCastException is thrown.
     */
    public void and(IntBitSet another){
    	roar.and(((RoaringIntBitSet)another).roar);
    }
	
	public void or(IntBitSet another){
		roar.or(((RoaringIntBitSet)another).roar);
	}

	@Override
	public int cardinate() {
		return roar.getCardinality();
	}
	
    public int memorySize(){
    	return roar.getSizeInBytes();
    }
	
    //from low -> high

	public IntIterator iterator() {
		return roar.getIntIterator();
	}

    //from high -> low
	public IntIterator reverseIterator() {
		return roar.getReverseIntIterator();
	}
}
