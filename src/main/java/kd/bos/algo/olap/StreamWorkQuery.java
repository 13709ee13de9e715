package kd.bos.algo.olap;

import java.util.List;

import kd.bos.algo.olap.mdx.Exp;

/**
 * Plain carrier for a query on a named cube: an MDX formula, row and column expressions, and the
 * measure members.
 */
public class StreamWorkQuery {
	public String cubeName;
	public String formulaMdx;
	public Exp rowExp;
	public Exp columnExp;
	public List<Member> measures;
}
