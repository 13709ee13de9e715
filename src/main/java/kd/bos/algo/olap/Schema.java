package kd.bos.algo.olap;

/**
 * Top-level schema element giving access to its cubes, dimensions, relations and partition. The
 * by-name getters declare the unchecked OlapException.
 */
public abstract interface Schema
  extends OlapElement
{
  public abstract Cube getCube();

  public abstract Cube[] getCubes();

  public abstract Cube getCube(String name)
    throws OlapException;

  public abstract Dimension[] getDimensions();

  public abstract Dimension getDimension(String name)
    throws OlapException;

  public abstract Relation[] getRelations();

  public abstract Partition getPartition();
}
