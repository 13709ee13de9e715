package kd.bos.algo.olap;

/**
 * Rollup settings read through OlapConfig.rollupPolicy: int arrays for rows and columns with their
 * lengths, whether rows come first, and whether subtotals and totals show on each side.
 */
public class RollupPolicy
{
  public boolean rowFirst = true;

  public int rowLength;
  public int columnLength;
  public int[] rows;
  public int[] columns;
  public boolean showSubTotalOnRow;
  public boolean showTotalOnRow;
  public boolean showSubTotalOnColumn;
  public boolean showTotalOnColumn;
}
