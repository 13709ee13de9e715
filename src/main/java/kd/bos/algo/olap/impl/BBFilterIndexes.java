package kd.bos.algo.olap.impl;

import java.util.ArrayList;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;

/**
 * A list of BBFilterIndex over full cube tuples (Measures excluded). Built for a cube, it splits
 * the dimensions into consecutive groups whose card product fits in a long, so each group's test
 * is exact; a tuple is in the cube index when every group holds its projection. A scope-index
 * collection (Dimension.buildScopeIndexes) holds one index per scope instead.
 */
public class BBFilterIndexes {

	private final ArrayList<BBFilterIndex> indexes = new ArrayList<BBFilterIndex>();

	public BBFilterIndexes() {
	}

	public BBFilterIndexes(Cube cube) {
		Dimension[] dims = cube.getDimensions();
		int start = 0;
		long product = 1;
		for (int i = 0; i < dims.length; i++) {
			int card = BBFilterIndex.card((DimensionImpl) dims[i]);
			// Starts a new group when this dimension would push the offsets past Long.MAX_VALUE.
			if (i > start && card != 0 && product > Long.MAX_VALUE / card) {
				addIndex(newIndex(cube, dims, start, i));
				start = i;
				product = 1;
			}
			// Once a zero card is multiplied in, the product stays 0 and no later dimension splits
			// the group.
			product *= card;
		}
		// False only for a cube without dimensions. Then no index is added, and inAll is true for
		// every tuple.
		if (start < dims.length) {
			addIndex(newIndex(cube, dims, start, dims.length));
		}
	}

	private static BBFilterIndex newIndex(Cube cube, Dimension[] dims, int from, int to) {
		DimensionImpl[] group = new DimensionImpl[to - from];
		for (int i = 0; i < group.length; i++) {
			group[i] = (DimensionImpl) dims[from + i];
		}
		return new BBFilterIndex(cube, group);
	}

	public void addIndex(BBFilterIndex index) {
		indexes.add(index);
	}

	/**
	 * Adds the full cube tuple to every index.
	 */
	public void add(Member[] cubeTuple) {
		for (int i = 0; i < indexes.size(); i++) {
			indexes.get(i).add(cubeTuple);
		}
	}

	/**
	 * True when every index holds the tuple; true when there is no index.
	 */
	public boolean inAll(Member[] cubeTuple) {
		// Each group is tested on its own, so a tuple passes when each group's projection was
		// added, possibly from different added tuples.
		for (int i = 0; i < indexes.size(); i++) {
			if (!indexes.get(i).get(cubeTuple)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when some index holds the tuple; false when there is no index.
	 */
	public boolean inOne(Member[] cubeTuple) {
		for (int i = 0; i < indexes.size(); i++) {
			if (indexes.get(i).get(cubeTuple)) {
				return true;
			}
		}
		return false;
	}
}
