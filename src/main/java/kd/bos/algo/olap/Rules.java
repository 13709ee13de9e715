/*
 * Maps a rule type name to a new ParentMemberRule. Only "splitBySeperator" is recognised; any
 * other name, null included, yields null, since the constant-first equals never throws.
 */
package kd.bos.algo.olap;

import kd.bos.algo.olap.impl.SplitBySeperatorRule;

public class Rules
{
  public static final String Type_SplitBySeperator = "splitBySeperator";

  public static final ParentMemberRule getParentMemberRule(String type)
  {
    if (Type_SplitBySeperator.equals(type)) {
      return new SplitBySeperatorRule();
    }
    return null;
  }
}
