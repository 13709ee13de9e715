package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.Util;

/**
 * The built-in aggregators: sum, max, min, avg, count, first and last. Every state starts as
 * null, and a null value leaves the state as it is.
 */
public final class Aggregators {

	/**
	 * Holds only static members; the built-ins are created in register().
	 */
	private Aggregators() {
	}

	/**
	 * Registers the built-ins; called by Aggregator on the first lookup.
	 */
	public static void register() {
		Aggregator.registerAggregator(new Sum());
		Aggregator.registerAggregator(new Extreme(Aggregator.MAX, 1));
		Aggregator.registerAggregator(new Extreme(Aggregator.MIN, -1));
		Aggregator.registerAggregator(new Avg());
		Aggregator.registerAggregator(new Count());
		Aggregator.registerAggregator(new First());
		Aggregator.registerAggregator(new Last());
	}

	/**
	 * Defaults: the state is the value, and partial states merge as values do.
	 */
	private abstract static class Plain extends Aggregator {
		private static final long serialVersionUID = 7414908362204573315L;

		Plain(String name) {
			super(name);
		}

		public Object appendAggregator(Object state, Object other) throws OlapException {
			// A partial state is merged as if it were one more value. That holds for sum, max,
			// min, first and last, but Count and Avg replace it.
			return appendValue(state, other);
		}

		public Object getValue(Object state) throws OlapException {
			return state;
		}

		public boolean valueIsCompounded() {
			return false;
		}
	}

	private static final class Sum extends Plain {
		private static final long serialVersionUID = 5153026830960874517L;

		Sum() {
			super(SUM);
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			return Util.add(state, value);
		}
	}

	/**
	 * Max (sign 1) or min (sign -1): keeps the value that compares highest times the sign.
	 */
	private static final class Extreme extends Plain {
		private static final long serialVersionUID = -2368913426391553203L;

		private final int sign;

		Extreme(String name, int sign) {
			super(name);
			this.sign = sign;
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			if (value == null) {
				return state;
			}
			// A tie keeps the state, so the earliest of equal values stays. With sign -1 the
			// comparison flips, so a value below the state wins.
			return state == null || sign * Util.compareValues(value, state) > 0 ? value : state;
		}
	}

	/**
	 * Keeps an AvgValue with the sum and the count. A new AvgValue is returned each time, since
	 * the state passed in may be a stored cell.
	 */
	private static final class Avg extends Plain {
		private static final long serialVersionUID = -6720431960813937470L;

		Avg() {
			super(AVG);
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			if (value == null) {
				return state;
			}
			AvgValue result = new AvgValue();
			if (state != null) {
				// A state that is not an AvgValue counts as one row. For example, state (sum 10,
				// count 2) plus value 5 gives (15, 3), an average of 5.
				add(result, state);
			}
			add(result, value);
			return result;
		}

		/**
		 * A plain value counts as one row.
		 */
		private static void add(AvgValue result, Object value) {
			if (value instanceof AvgValue) {
				result.value = Util.add(result.value, ((AvgValue) value).value);
				result.count += ((AvgValue) value).count;
			} else {
				result.value = Util.add(result.value, value);
				result.count++;
			}
		}

		public Object getValue(Object state) throws OlapException {
			return state instanceof AvgValue ? ((AvgValue) state).getAvgValue() : state;
		}

		/**
		 * True because the state is an AvgValue rather than the result, so getValue must be
		 * applied to it.
		 */
		public boolean valueIsCompounded() {
			return true;
		}
	}

	private static final class Count extends Plain {
		private static final long serialVersionUID = 3862671183935496417L;

		Count() {
			super(COUNT);
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			if (value == null) {
				return state;
			}
			// Counts non-null values only, so a group holding nothing but nulls keeps a null state
			// rather than 0.
			return state == null ? 1 : ((Number) state).intValue() + 1;
		}

		/**
		 * Partial counts are added up.
		 */
		public Object appendAggregator(Object state, Object other) throws OlapException {
			// The default would pass through appendValue and add one per partial state. Merging 3
			// and 4 would then give 4 instead of 7.
			return Util.add(state, other);
		}
	}

	private static final class First extends Plain {
		private static final long serialVersionUID = -842795390164532301L;

		First() {
			super(FIRST);
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			// A null state is replaced, so leading null values are skipped and the first non-null
			// value is kept.
			return state != null ? state : value;
		}
	}

	private static final class Last extends Plain {
		private static final long serialVersionUID = 1457281649806313726L;

		Last() {
			super(LAST);
		}

		public Object appendValue(Object state, Object value) throws OlapException {
			// A null value never overwrites an earlier non-null one.
			return value != null ? value : state;
		}
	}
}
