/*
 * Evaluates a level expression and returns the member list that the evaluator's schema reader
 * supplies for that level. optimize stores the scope's non-empty setting in a field before handing
 * off to the base class's optimization.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.mdx.calc.impl.AbstractMemberListCalc;

public class LevelMembersCalc extends AbstractMemberListCalc {

	LevelCalc levelCalc;
	/**
	 * Holds the value copied from the scope in optimize. It stays false, the Java default, until
	 * optimize has been called.
	 */
	boolean needNonEmpty;

	public LevelMembersCalc(Exp exp, LevelCalc levelCalc) {
		super(exp, new Calc[] { levelCalc });
		this.levelCalc = levelCalc;
	}

	@Override
	public Calc optimize(Scope scope, Evaluator evaluator) throws OlapException {
		this.needNonEmpty = scope.isNeedNonEmpty();
		// The flag is captured before delegating. The Calc that the base class returns is passed
		// back to the caller unchanged.
		return super.optimize(scope, evaluator);
	}

	@Override
	public IMemberList evaluateMemberList(Evaluator evaluator) throws OlapException {
		Level level = levelCalc.evaluateLevel(evaluator);

		IMemberList members = evaluator.getSchemaReader().getLevelMembers(level);
		if (needNonEmpty) {

		}
		return members;
	}

}
