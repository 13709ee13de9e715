/*
 * Evaluates a level expression and returns that level's depth as the integer result, reading it
 * straight from the Level object.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.LevelCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractIntegerCalc;

public class LevelOrdinalCalc extends AbstractIntegerCalc {

	LevelCalc levelCalc;

	public LevelOrdinalCalc(Exp exp, LevelCalc levelCalc) {
		super(exp, new Calc[] { levelCalc });
		this.levelCalc = levelCalc;
	}

	@Override
	public int evaluateInteger(Evaluator evaluator) throws OlapException {
		Level level = levelCalc.evaluateLevel(evaluator);

		// No schema reader lookup is involved here. The ordinal is simply whatever getDepth
		// reports for the evaluated level.
		return level.getDepth();

	}

}
