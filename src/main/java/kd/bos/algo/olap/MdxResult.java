/*
 * Holds the outcome of an MDX query: the query itself, its axes and slicer axis, cells looked up
 * by an int coordinate array or walked by an iterator, and optional overflow counts of cut rows
 * and columns.
 */
package kd.bos.algo.olap;

import java.io.Serializable;
import java.util.Iterator;

import kd.bos.algo.olap.mdx.MdxQuery;

public abstract interface MdxResult
  extends Serializable
{
  public abstract MdxQuery getQuery();

  public abstract Axis[] getAxes();

  public abstract Axis getSlicerAxis();

  public abstract Cell getCell(int[] coordinates);

  public abstract void close();

  public abstract void setOverflowInfo(ResultOverflowInfo overflowInfo);

  public abstract ResultOverflowInfo getOverflowInfo();

  public abstract Iterator<Cell> getCellIterator();
}
