package kd.bos.algo.olap;

/**
 * Names a relation and lists the dimensions it covers.
 */
public abstract interface Relation
{
  public abstract String getName();

  public abstract Dimension[] getDimensions();
}
