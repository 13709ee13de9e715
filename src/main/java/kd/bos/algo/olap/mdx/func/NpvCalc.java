package kd.bos.algo.olap.mdx.func;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc;
import kd.bos.algo.olap.util.Util;

/**
 * NPV(set, rate): sum of cf(i)/(1+rate)^i for i = 1..n over the same cash flows as IRR, so the
 * first flow is discounted one period. The result has scale 12, as division has.
 */
public class NpvCalc extends AbstractBigDecimalCalc {
	ListCalc listCalc;
	Calc rateCalc;

	public NpvCalc(Exp exp, ListCalc listCalc, Calc rateCalc) {
		super(exp, new Calc[] { listCalc, rateCalc });
		this.listCalc = listCalc;
		this.rateCalc = rateCalc;
	}

	public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
		BigDecimal rate = Util.toBigDecimal(rateCalc.evaluate(evaluator));
		// A null rate gives null without reading the set.
		if (rate == null) {
			return null;
		}
		BigDecimal base = BigDecimal.ONE.add(rate);
		// A rate of -1 makes every discount zero, so null is returned before any division.
		if (base.signum() == 0) {
			return null;
		}
		BigDecimal[] flows = IrrCalc.cashFlows(evaluator, listCalc.evaluateList(evaluator));
		BigDecimal npv = BigDecimal.ZERO;
		BigDecimal discount = BigDecimal.ONE;
		for (int i = 0; i < flows.length; i++) {
			// discount is (1 + rate)^(i + 1); with rate 0.1 and flows {110, 121}: 110/1.1 +
			// 121/1.21 = 200.
			discount = discount.multiply(base, MathContext.DECIMAL128);
			npv = npv.add(flows[i].divide(discount, MathContext.DECIMAL128));
		}
		// An empty set gives 0 at scale 12.
		return npv.setScale(12, RoundingMode.HALF_UP);
	}
}
