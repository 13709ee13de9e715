package kd.bos.algo.olap;

/**
 * Exposes the Dimension that a partition is tied to.
 */
public abstract interface Partition
{
  public abstract Dimension getDimension();
}
