package kd.bos.algo.olap.mdx.calc.impl.func;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.func.FuncUtil2;
import kd.bos.algo.olap.util.Util;

/**
 * Query-time aggregation of a value over a set, as used by Aggregate(set[, exp]). The names are
 * those of the measure aggregators: sum, max, min, avg, count, first, last.
 */
public abstract class Aggregator2 {

	/**
	 * The built-in aggregators by name.
	 */
	public static final Registry enumeration = new Registry();

	static {
		// enumeration is initialized above this block. Moved below it, the field would still be
		// null when register is called.
		enumeration.register(new Aggregator2(Aggregator.SUM) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				return FuncUtil2.sum(evaluator, list, calc);
			}
		});
		enumeration.register(new Aggregator2(Aggregator.MAX) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				return FuncUtil2.max(evaluator, list, calc);
			}
		});
		enumeration.register(new Aggregator2(Aggregator.MIN) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				return FuncUtil2.min(evaluator, list, calc);
			}
		});
		enumeration.register(new Aggregator2(Aggregator.AVG) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				return FuncUtil2.avg(evaluator, list, false, calc);
			}
		});
		enumeration.register(new Aggregator2(Aggregator.COUNT) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				// An empty list, or one with no non-empty values, gives 0 rather than null.
				int count = 0;
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					// The context is left on the last element; restoring it is up to the caller's
					// push.
					evaluator.setContext(iter.next());
					if (!isEmpty(calc.evaluate(evaluator))) {
						count++;
					}
				}
				return Integer.valueOf(count);
			}

			/**
			 * Counts roll up by adding them.
			 */
			public Aggregator2 getRollup() {
				// Partial counts 3 and 4 roll up to 7 by summing, where counting them would give
				// 2.
				return (Aggregator2) enumeration.getValue(Aggregator.SUM);
			}
		});
		enumeration.register(new Aggregator2(Aggregator.FIRST) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					// Returns at the first non-empty value, so later elements are not evaluated
					// and the context stays on that element.
					evaluator.setContext(iter.next());
					Object value = calc.evaluate(evaluator);
					if (!isEmpty(value)) {
						return value;
					}
				}
				return null;
			}
		});
		enumeration.register(new Aggregator2(Aggregator.LAST) {
			public Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException {
				// Each non-empty value overwrites this, so values 5, 7, empty give 7.
				Object last = null;
				Iterator iter = list.iterator();
				while (iter.hasNext()) {
					evaluator.setContext(iter.next());
					Object value = calc.evaluate(evaluator);
					if (!isEmpty(value)) {
						last = value;
					}
				}
				return last;
			}
		});
	}

	private final String name;

	protected Aggregator2(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * The aggregator that combines values already aggregated by this one.
	 */
	public Aggregator2 getRollup() {
		// All the built-in aggregators but COUNT keep this default.
		return this;
	}

	/**
	 * Aggregates calc over the elements of list on an evaluator the caller has pushed; null when
	 * no value is non-empty.
	 */
	public abstract Object aggregate(Evaluator evaluator, IList list, Calc calc) throws OlapException;

	static boolean isEmpty(Object value) {
		// Util.nullValue is compared by identity, so only that instance counts as empty besides
		// null.
		return value == null || value == Util.nullValue;
	}

	/**
	 * Aggregators by name, looked up ignoring case.
	 */
	public static class Registry {
		private final Map<String, Aggregator2> aggregators = new HashMap<String, Aggregator2>();

		void register(Aggregator2 aggregator) {
			// Keys are lower-cased, so a name differing only in case replaces the earlier entry.
			aggregators.put(aggregator.getName().toLowerCase(), aggregator);
		}

		public Object getValue(String name) throws OlapException {
			// A null name is reported like an unknown one, with "null" in the message.
			Aggregator2 aggregator = name == null ? null : aggregators.get(name.toLowerCase());
			if (aggregator == null) {
				throw new OlapException("Aggregator '" + name + "' not found.");
			}
			return aggregator;
		}
	}
}
