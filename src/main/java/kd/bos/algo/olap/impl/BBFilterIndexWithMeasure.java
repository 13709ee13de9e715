package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Member;

/**
 * Exact index of the tuples of a cell calculation scope. indexes[k] is the position of the scope's
 * k-th dimension in the cube's dimensions, or a position past them for Measures; in a lookup that
 * position takes the current measure.
 */
public class BBFilterIndexWithMeasure extends BBFilterIndex {

	public BBFilterIndexWithMeasure(int[] cards, int[] indexes) {
		super(cards, indexes);
	}

	/**
	 * Adds a scope tuple, given in the scope's dimension order.
	 */
	public void addNarrow(Member[] scopeTuple) {
		// No projection is done here, so the tuple must already follow the scope's dimension
		// order.
		addRaw(scopeTuple);
	}

	/**
	 * Adds a scope member of a one-dimension scope.
	 */
	public void addNarrow(Member member) {
		// Valid only when the index was built with a single card.
		addRaw(new Member[] { member });
	}

	/**
	 * Tests the evaluator's current members (without the measure) with the measure in the
	 * Measures position.
	 */
	public boolean get(Member[] currentMembers, Member measure) {
		// Every scope position at or past currentMembers.length gets the measure. The rest read
		// currentMembers at their ordinal.
		return getRaw(project(currentMembers, measure));
	}
}
