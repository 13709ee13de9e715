/*
 * Records cells of a multi-dimensional space as bits, mapping each coordinate tuple to one long
 * offset in row-major order.
 */
package kd.bos.algo.olap.util;

/**
 * A <code>LongBitSet</code> based-bits array.
 * 
 *
 */
public class BBFilter {
    private int[] cards;
    LongBitSet bitSet;
    
    public BBFilter(int[] cards) {
        this.cards=cards;
        bitSet=BitSetFactory.createLongBitSet();
    }
    private long getOffset(int[] coords){
        // Example with cards {_,3,4} and coords {1,2,3}: l goes 1, then 1*3+2=5, then 5*4+3=23;
        // cards[0] is never read.
        long l=coords[0];
        for (int i=1;i<coords.length;i++)
            l=l*cards[i]+coords[i];
        return l;
    }
    public void set(long index) {
        bitSet.set(index);
    }
    public boolean get(long index) {
        return bitSet.get(index);
    }
    public void set(int[] coords){
        long offset=getOffset(coords);
        bitSet.set(offset);
    }
    public boolean get(int[] coords){
        long offset=getOffset(coords);
        return bitSet.get(offset);
    }
    public long size() {
        // Counts set bits, not the highest offset.
        return bitSet.cardinate();
    }
}
