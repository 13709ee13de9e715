package kd.bos.algo.olap.util;

/**
 * A factory to create concrete <code>IntBitSet</code> & <code>LongBitSet</code>.
 * 
 */
public abstract class BitSetFactory {
    /**
     * Callers depend only on the LongBitSet interface, so the implementation can change here
     * alone.
     */
    public static LongBitSet createLongBitSet() {
        return new RoaringLongBitSet();
    }
    public static IntBitSet createIntBitSet() {
        return new RoaringIntBitSet();
    }
}
