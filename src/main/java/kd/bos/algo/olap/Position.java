package kd.bos.algo.olap;

/**
 * Exposes the members that make up one position.
 */
public abstract interface Position
{
  public abstract Member[] getMembers();
}
