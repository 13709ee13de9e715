/*
 * Describes one member of a hierarchy. It links the member to its level, dimension, parent,
 * children and ancestors, and gives its position (ordinal, global order, depth), key, weight and
 * data type. A member can also carry a calculation: an MDX expression set with or without a
 * LeafFeature, a compiled Calc, a filter bit set and a prior cell-calculation index. Flags report
 * whether it, its descendants or its children have expressions, calcs or self data.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.util.IntBitSet;

public abstract interface Member
  extends OlapElement
{
  /**
   * Member-type codes returned by getMemberType. The values 1, 2, 8 and 16 are each a distinct
   * bit, so they never overlap when combined into one mask.
   */
  public static final byte STANDARD = 1;
  public static final byte MEASURE = 2;
  public static final byte ALL = 8;
  public static final byte NULL = 16;

  public abstract Level getLevel();

  public abstract int getDepth();

  public abstract Dimension getDimension();

  public abstract Hierarchy getHierarchy();

  public abstract Member getParentMember();

  public abstract String getParentUniqueName();

  public abstract IMemberList getChildMembers();

  public abstract IMemberList getAncestorMembers();

  public abstract int getOrdinal();

  public abstract int getGlobalOrder();

  public abstract byte getMemberType();

  public abstract boolean isNull();

  public abstract boolean isAll();

  public abstract boolean isLeaf();

  public abstract boolean isMeasure();

  public abstract boolean isVisible();

  public abstract boolean isCalculated();

  public abstract boolean isCalculatedInSchema();

  public abstract boolean isInner();

  public abstract boolean isInnerCountMeasure();

  public abstract int getDataType();

  public abstract Object getKey();

  public abstract Number getWeight();

  public abstract boolean hasData();

  public abstract boolean hasSelfData();

  public abstract boolean childrenHasSelfData();

  /**
   * OlapException is unchecked, so callers are not forced to catch it despite this clause.
   */
  public abstract Exp getExpression(boolean recursive)
    throws OlapException;

  public abstract void setExpression(Exp exp);

  public abstract void setExpression(Exp exp, LeafFeature leafFeature);

  public abstract Calc getCalc();

  public abstract void setCalc(Calc calc);

  public abstract IntBitSet getFilterBitSet();

  public abstract int getPriorCellCalculationIndex();

  public abstract void setPriorCellCalculationIndex(int index);

  public abstract boolean isDesendantHasExpression();

  public abstract boolean hasCalc(boolean recursive);

  public abstract boolean maybeNeedCalc();
}
