/*
 * Names a scope and lists its member expressions as pairs of strings.
 */
package kd.bos.algo.olap;

import java.util.List;

import kd.bos.algo.olap.util.Pair;

public abstract interface MemberScope
{
  public abstract String getName();

  public abstract List<Pair<String, String>> getMemberExpressions();
}
