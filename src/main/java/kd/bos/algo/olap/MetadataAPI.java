/*
 * Lets callers add metadata: member weights given as int or BigDecimal, and default or scoped
 * member expressions tagged with a LeafFeature. It also takes member scopes, either ready-built or
 * given by name, unique name and expression, plus the list of rollup members and extra MDX
 * function definitions.
 */
package kd.bos.algo.olap;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.algo.olap.mdx.FunDef;

public abstract interface MetadataAPI
{
  public abstract MemberScopeBuilder getMemberScopeBuilder();

  public abstract void addMemberWeight(String uniqueName, int weight);

  public abstract void addMemberWeight(String uniqueName, BigDecimal weight);

  public abstract void addDefaultMemberExpression(String uniqueName, String expression, LeafFeature leafFeature);

  public abstract void addScopedMemberExpression(String uniqueName, String scope, String expression, LeafFeature leafFeature);

  public abstract void addMemberSope(MemberScope memberScope);

  public abstract void addMemberScope(String name, String uniqueName, String expression);

  public abstract void setRollupMembers(List<String> uniqueNames);

  public abstract void addFunDef(FunDef funDef);
}
