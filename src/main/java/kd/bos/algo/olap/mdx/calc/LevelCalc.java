package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a level.
 */
public interface LevelCalc extends Calc {
	/**
	 * GenericCalc implements this by casting the value of evaluate to Level.
	 */
	Level evaluateLevel(Evaluator evaluator) throws OlapException;
}
