/*
 * Evaluates a level expression and returns the first member the evaluator's schema reader lists
 * for that level, or the level hierarchy's null member when that list is empty.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberCalc;

public class LevelFirstMemberCalc extends AbstractMemberCalc {

	LevelCalc levelCalc;

	public LevelFirstMemberCalc(Exp exp, LevelCalc levelCalc) {
		super(exp, new Calc[] { levelCalc });
		this.levelCalc = levelCalc;
	}

	@Override
	public Member evaluateMember(Evaluator evaluator) throws OlapException {
		Level level = levelCalc.evaluateLevel(evaluator);

		IList ms = evaluator.getSchemaReader().getLevelMembers(level);
		// Checking emptiness first keeps getFirst from being called on an empty list. For a level
		// with no members, the hierarchy's null member is returned in its place.
		if (ms.isEmpty())
			return level.getHierarchy().getNullMember();
		else
			return (Member) ms.getFirst();

	}

}
