package kd.bos.algo.olap;

/**
 * Derives a parent value from a given value; Rules returns SplitBySeperatorRule as one
 * implementation.
 */
public abstract interface ParentMemberRule
{
  public abstract Object getParentValue(Object value)
    throws OlapException;
}
