package kd.bos.algo.olap.mdx.func;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.calc.BigDecimalCalc;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ListCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractBigDecimalCalc;
import kd.bos.algo.olap.util.Util;

/**
 * IRR(set[, guess]): the rate r that makes the net present value of the cash flows zero, where
 * the flows are the current cells of the set's tuples in set order. Solved by Newton's method
 * from the guess (0.1 when absent); null when it has no solution.
 */
public class IrrCalc extends AbstractBigDecimalCalc {
	private static final int MAX_ITERATIONS = 100;
	private static final double PRECISION = 1e-10;

	ListCalc listCalc;
	BigDecimalCalc guessCalc;

	public IrrCalc(Exp exp, ListCalc listCalc, BigDecimalCalc guessCalc) {
		// The guess is a child only when present, so the child array never holds a null.
		super(exp, guessCalc == null ? new Calc[] { listCalc } : new Calc[] { listCalc, guessCalc });
		this.listCalc = listCalc;
		this.guessCalc = guessCalc;
	}

	public BigDecimal evaluateBigDecimal(Evaluator evaluator) throws OlapException {
		BigDecimal[] flows = cashFlows(evaluator, listCalc.evaluateList(evaluator));
		// a solution needs at least one inflow and one outflow
		boolean positive = false;
		boolean negative = false;
		for (int i = 0; i < flows.length; i++) {
			positive |= flows[i].signum() > 0;
			negative |= flows[i].signum() < 0;
		}
		// Fewer than two flows, or flows all of one sign, give null: {-100, 0} has no inflow.
		if (flows.length < 2 || !positive || !negative) {
			return null;
		}
		BigDecimal guess = guessCalc == null ? null : guessCalc.evaluateBigDecimal(evaluator);
		// Newton starts from 0.1 when the guess is absent or evaluates to null.
		double rate = guess == null ? 0.1 : guess.doubleValue();
		for (int n = 0; n < MAX_ITERATIONS; n++) {
			// npv and its derivative: sum cf/(1+r)^t and sum -t*cf/(1+r)^(t+1)
			double npv = 0;
			double derivative = 0;
			for (int t = 0; t < flows.length; t++) {
				double cf = flows[t].doubleValue();
				double discount = Math.pow(1 + rate, t);
				npv += cf / discount;
				// The t = 0 flow adds nothing to the derivative; with {-100, 110} at 0.1,
				// derivative = -110/1.21 = -90.909.
				derivative -= t * cf / (discount * (1 + rate));
			}
			// A zero derivative would divide by zero in the next step.
			if (derivative == 0 || Double.isNaN(npv) || Double.isInfinite(npv)) {
				return null;
			}
			double next = rate - npv / derivative;
			// A rate at or below -1 makes 1 + rate non-positive, so the discounting stops making
			// sense.
			if (Double.isNaN(next) || Double.isInfinite(next) || next <= -1) {
				return null;
			}
			// Converged when a step is under 1e-10; for {-100, 110} npv at 0.1 is 0, so
			// 0.100000000000 is returned at once.
			if (Math.abs(next - rate) < PRECISION) {
				return BigDecimal.valueOf(next).setScale(12, RoundingMode.HALF_UP);
			}
			rate = next;
		}
		// No convergence within 100 steps gives null.
		return null;
	}

	/**
	 * The current cell of each element in list order; an empty cell is 0.
	 */
	static BigDecimal[] cashFlows(Evaluator evaluator, IList list) throws OlapException {
		// Context is set on the pushed evaluator, not on the caller's.
		Evaluator ev = evaluator.push();
		BigDecimal[] flows = new BigDecimal[list.size()];
		int i = 0;
		Iterator iter = list.iterator();
		while (iter.hasNext()) {
			ev.setContext(iter.next());
			Object value = ev.evaluateCurrent();
			// An averaged cell counts as its average.
			if (value instanceof AvgValue) {
				value = ((AvgValue) value).getAvgValue();
			}
			// Empty cells become 0 so every element keeps its period and the array stays full.
			flows[i++] = value == null || value == Util.nullValue ? BigDecimal.ZERO : Util.toBigDecimal(value);
		}
		return flows;
	}
}
