package kd.bos.algo.olap;

/**
 * Row and column counts of a result before and after cutting, attached to an MdxResult through
 * setOverflowInfo.
 */
public class ResultOverflowInfo
{
  public int originRowCount;
  public int originColumnCount;
  public int cutRowCount;
  public int cutColumnCount;
}
