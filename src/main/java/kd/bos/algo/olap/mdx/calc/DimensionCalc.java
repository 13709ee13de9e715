package kd.bos.algo.olap.mdx.calc;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;

/**
 * A calc whose value is a dimension.
 */
public interface DimensionCalc extends Calc {
	/**
	 * Typed form of evaluate for calcs whose type is a dimension.
	 */
	Dimension evaluateDimension(Evaluator evaluator) throws OlapException;
}
