/*
 * Collects the expressions set for one member, identified by its unique name: one default
 * expression string plus an ordered list of condition/expression pairs.
 */
package kd.bos.algo.olap;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.olap.util.Pair;

public final class MemberExpression
{
  private String uniqueName;
  private String expression;
  /**
   * Starts empty, never null. Pairs keep insertion order, and a repeated condition is kept as a
   * second entry.
   */
  private List<Pair<String, String>> conditionalExpressionList = new ArrayList();

  public MemberExpression(String uniqueName) {
    this.uniqueName = uniqueName;
  }

  public String getUniqueName()
  {
    return this.uniqueName;
  }

  public void setExpression(String expr) {
    this.expression = expr;
  }

  /**
   * Null until setExpression is called.
   */
  public String getExpression()
  {
    return this.expression;
  }

  public void addConditionalExpression(String condition, String expr) {
    this.conditionalExpressionList.add(new Pair(condition, expr));
  }

  /**
   * Returns the list held by this object, so changes made through it change this MemberExpression.
   */
  public List<Pair<String, String>> getConditionalExpressionList() {
    return this.conditionalExpressionList;
  }
}
