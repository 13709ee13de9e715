package kd.bos.algo.olap.mdx.calc.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.DummyExp;
import kd.bos.algo.olap.mdx.type.MemberType;

/**
 * Returns the evaluator's current member of a dimension. Its type is a member of the dimension's
 * default hierarchy; a null dimension gives a type with no hierarchy.
 */
public class DimensionCurrentMemberCalc extends AbstractMemberCalc {
	private final Dimension dimension;

	public DimensionCurrentMemberCalc(Dimension dimension) {
		super(new DummyExp(MemberType.forHierarchy(
				dimension == null ? null : dimension.getDefaultHierarchy())), new Calc[0]);
		this.dimension = dimension;
	}

	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		// Read on every call, so the result follows context changes made between calls, such as
		// those Aggregator2 makes per element.
		return evaluator.getContext(dimension);
	}
}
