/*
 * Aggregates a value expression over a set using the rollup of the current measure's aggregator.
 * The measure is the evaluator's current member on the cube's measure dimension. Its "aggregator"
 * property is either an Aggregator2 or a name looked up in Aggregator2.enumeration. When the
 * property is missing, Util.nullValue is returned and the set is never evaluated.
 */
package kd.bos.algo.olap.mdx.calc.impl.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.util.Util;

public class AggregateCalc extends AbstractCalc {

	ListCalc listCalc;
	Calc valueCalc;

	public AggregateCalc(Exp exp, ListCalc listCalc, Calc valueCalc) {
		super(exp);
		this.listCalc = listCalc;
		this.valueCalc = valueCalc;

	}

	public Object evaluate(Evaluator evaluator) throws OlapException {
		Member measure = evaluator.getContext(evaluator.getCube()
				.getMeasureDimension());
		Object agg = measure.getProperty("aggregator");
		if (agg == null) {
			return Util.nullValue;
		}

		Aggregator2 aggregator = null;
		if (agg instanceof Aggregator2) {
			aggregator = (Aggregator2) agg;
		} else {
			aggregator = (Aggregator2) Aggregator2.enumeration
					.getValue((String) agg);
		}

		aggregator = aggregator.getRollup();

		IList list = listCalc.evaluateList(evaluator);
		// The aggregator receives a pushed evaluator, so context it sets while visiting set items
		// stays off the caller's evaluator.
		return aggregator.aggregate(evaluator.push(), list, valueCalc);
	}

	/**
	 * The child calcs are reported here because the constructor passes none to super.
	 */
	public Calc[] getCalcs() {
		return new Calc[] { listCalc, valueCalc };
	}

}
