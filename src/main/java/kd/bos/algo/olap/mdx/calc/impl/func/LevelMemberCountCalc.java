/*
 * Evaluates a level expression and returns, as an integer, the member count that the evaluator's
 * schema reader reports for that level; the level calc is the only child calc passed to the base
 * class.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractIntegerCalc;

public class LevelMemberCountCalc extends AbstractIntegerCalc {

	LevelCalc levelCalc;

	public LevelMemberCountCalc(Exp exp, LevelCalc levelCalc) {
		super(exp, new Calc[] { levelCalc });
		this.levelCalc = levelCalc;
	}

	@Override
	public int evaluateInteger(Evaluator evaluator) throws OlapException {
		Level level = levelCalc.evaluateLevel(evaluator);

		// The count is asked of the schema reader directly rather than fetching the member list
		// and taking its size.
		return evaluator.getSchemaReader().getLevelMemberCount(level);

	}

}
