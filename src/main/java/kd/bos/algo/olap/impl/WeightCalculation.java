/*
 * Applies member weights to measure values. Construction records which dimension positions carry
 * weights, taken from a cube's dimensions or from a member tuple. Each calc variant multiplies the
 * value by the relevant weights as BigDecimal. It returns the value unchanged when there is no
 * weighted dimension, the value is null, or the weight is null or one, and returns null when a
 * weight is zero.
 */
package kd.bos.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.util.Util;

public class WeightCalculation {

	/**
	 * Positions of weighted dimensions; stays null when none carry a weight, which makes every
	 * calc return its input unchanged.
	 */
	private int[] dimIndexes;
	private boolean hasWeight;

	private static Integer ZERO_INT = Integer.valueOf(0);
	private static Integer ONE_INT = Integer.valueOf(1);

	private static BigDecimal ZERO_DECIMAL = new BigDecimal(0);
	private static BigDecimal ONE_DECIMAL = new BigDecimal(1);

	public WeightCalculation(final Cube cube) {
		init(cube);
	}

	public WeightCalculation(final Member[] members) {
		init(members);
	}

	public boolean hasWeight() {
		return hasWeight;
	}

	private void init(final Cube cube) {
		ArrayList<Integer> list = new ArrayList<Integer>(0);
		Dimension[] dims = cube.getDimensions();
		for (int i = 0; i < dims.length; i++) {
			if (dims[i].hasWeight()) {
				list.add(i);
			}
		}
		if (list.size() > 0) {
			this.dimIndexes = new int[list.size()];
			for (int i = 0; i < dimIndexes.length; i++) {
				dimIndexes[i] = list.get(i).intValue();
			}
			hasWeight = true;
		}
	}

	/**
	 * Indexes here are positions in this member array, so later member arrays must use the same
	 * dimension order.
	 */
	private void init(final Member[] members) {
		ArrayList<Integer> list = new ArrayList<Integer>(0);
		for (int i = 0; i < members.length; i++) {
			if (members[i].getDimension().hasWeight()) {
					list.add(i);
			}
		}
		if (list.size() > 0) {
			this.dimIndexes = new int[list.size()];
			for (int i = 0; i < dimIndexes.length; i++) {
				dimIndexes[i] = list.get(i).intValue();
			}
			hasWeight = true;
		}
	}

	/**
	 * Dispatches on the runtime type: a Member[] uses the multi-dimension rule, anything else is
	 * cast to a single Member.
	 */
	public Object calc(final Object members, final Object value) {
		if (members instanceof Member[]) return calc((Member[]) members, value);
		return calc((Member) members, value);
	}

	public Object calc(final Member member, final Object value) {
		if ((this.dimIndexes == null) || (value == null)) return value;
		Number weight = member.getWeight();
		// Weight checks use equals, so a BigDecimal such as 1.00, whose scale differs from 1, is
		// not treated as one; it is multiplied instead, giving the same numeric value.
		if ((weight == null) || (ONE_INT.equals(weight))
				|| (ONE_DECIMAL.equals(weight))) return value;
		if ((ZERO_INT.equals(weight)) || (ZERO_DECIMAL.equals(weight)))
			return null;

		BigDecimal bd;
		if (weight instanceof BigDecimal) bd = (BigDecimal) weight;
		else bd = BigDecimal.valueOf(weight.intValue());

		return Util.toBigDecimal(value).multiply(bd);
	}

	/**
	 * Reads members[dimIndexes[i]], so the array must follow the layout that built this object.
	 */
	public Object calc(final Member[] members, final Object value) {
		if ((this.dimIndexes == null) || (value == null)) return value;

		if (this.dimIndexes.length == 1) {
			Number weight = members[dimIndexes[0]].getWeight();
			if ((weight == null) || (ONE_INT.equals(weight))
					|| (ONE_DECIMAL.equals(weight))) return value;
			if ((ZERO_INT.equals(weight)) || (ZERO_DECIMAL.equals(weight)))
				return null;

			BigDecimal bd;
			if (weight instanceof BigDecimal) bd = (BigDecimal) weight;
			else bd = BigDecimal.valueOf(weight.intValue());

			return Util.toBigDecimal(value).multiply(bd);
		}

		// Multiplies all weights together first: weights 2 and 3 turn a value of 10 into 60, and
		// any zero weight makes the result null at once.
		BigDecimal bd = ONE_DECIMAL;
		for (int i = 0; i < dimIndexes.length; i++) {
			Number weight = members[dimIndexes[i]].getWeight();
			if ((weight == null) || (ONE_INT.equals(weight)) || (ONE_DECIMAL.equals(weight)))
					continue;
			if ((ZERO_INT.equals(weight)) || (ZERO_DECIMAL.equals(weight)))
				return null;

			if (weight instanceof BigDecimal) bd = bd.multiply((BigDecimal) weight);
			else bd = bd.multiply(BigDecimal.valueOf(weight.intValue()));
		}

		return Util.toBigDecimal(value).multiply(bd);
	}

	/**
	 * Uses only the member at the given index and scales every non-null entry into a new array. A
	 * lone null entry returns the input array, and a zero weight returns null for the whole array.
	 */
	public Object[] calc(final Member[] members, final Object[] values, final int index) {
		if ((dimIndexes == null) || (values == null)
				|| ((values.length == 1) && (values[0] == null)))
			return values;
		Number weight = members[index].getWeight();
		if ((weight == null) || (ONE_INT.equals(weight))
				|| (ONE_DECIMAL.equals(weight))) return values;
		if ((ZERO_INT.equals(weight)) || (ZERO_DECIMAL.equals(weight)))
			return null;

		BigDecimal bd;
		if (weight instanceof BigDecimal) bd = (BigDecimal) weight;
		else bd = BigDecimal.valueOf(weight.intValue());

		Object[] newValues = new Object[values.length];
		for (int i = 0; i < values.length; i++) {
			if (values[i] != null) newValues[i] = Util.toBigDecimal(values[i]).multiply(bd);
			else newValues[i] = values[i];
		}
		return newValues;
	}

	/**
	 * Like the array form but for one value, again weighting by the member at the given index
	 * only.
	 */
	public Object calc(final Member[] members, final Object value, final int index) {
		if ((dimIndexes == null) || (value == null)) return value;
		Number weight = members[index].getWeight();
		if ((weight == null) || (ONE_INT.equals(weight))
				|| (ONE_DECIMAL.equals(weight))) return value;
		if ((ZERO_INT.equals(weight)) || (ZERO_DECIMAL.equals(weight)))
			return null;

		BigDecimal bd;
		if (weight instanceof BigDecimal) bd = (BigDecimal) weight;
		else bd = BigDecimal.valueOf(weight.intValue());

		return Util.toBigDecimal(value).multiply(bd);
	}
}
