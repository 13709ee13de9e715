package kd.bos.algo.olap;

/**
 * Builds a MemberScope step by step: set a name, add expressions keyed by member unique name, then
 * call build.
 */
public abstract interface MemberScopeBuilder
{
  public abstract void setName(String name);

  public abstract void addExpression(String uniqueName, String expression);

  public abstract MemberScope build();
}
