package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.util.BBFilter;

/**
 * Exact membership index over a few cube dimensions, kept in a BBFilter. A tuple's coordinate on
 * dims[i] is the global order of its member there, and cards[i] is the radix of that position.
 * Methods without "Raw" take a full cube tuple and read members[ordinals[i]]; "Raw" methods take a
 * narrow tuple in the index's own dimension order.
 */
public class BBFilterIndex {

	/**
	 * Radix of each position: the real member count, or the total count when that is zero.
	 */
	protected final int[] cards;

	/**
	 * Position of each indexed dimension in cube.getDimensions().
	 */
	protected final int[] ordinals;

	private final BBFilter filter;

	public BBFilterIndex(Cube cube, DimensionImpl[] dims) {
		this.cards = new int[dims.length];
		this.ordinals = new int[dims.length];
		for (int i = 0; i < dims.length; i++) {
			ordinals[i] = dims[i].getOrdinal(cube);
			// Before rebuildMembers the real count is 0, so the full member count is used and
			// every stored global order still fits.
			cards[i] = card(dims[i]);
		}
		this.filter = new BBFilter(cards);
	}

	protected BBFilterIndex(int[] cards, int[] ordinals) {
		this.cards = cards;
		this.ordinals = ordinals;
		this.filter = new BBFilter(cards);
	}

	/**
	 * Adds the projection of a full cube tuple.
	 */
	public void add(Member[] cubeTuple) {
		// Passing null as the measure requires every ordinal to lie inside the cube tuple.
		// Otherwise that position gets a null member.
		addRaw(project(cubeTuple, null));
	}

	/**
	 * True when the projection of the full cube tuple was added.
	 */
	public boolean get(Member[] cubeTuple) {
		return getRaw(project(cubeTuple, null));
	}

	/**
	 * Adds a narrow tuple whose members are in the order of the index's dimensions. A tuple
	 * holding a fake member (global order -1) is not added, since its offset would alias another
	 * point.
	 */
	public void addRaw(Member[] tuple) {
		int[] coords = coords(tuple);
		if (coords != null) {
			filter.set(coords);
		}
	}

	/**
	 * False for a tuple holding a fake member.
	 */
	public boolean getRaw(Member[] tuple) {
		int[] coords = coords(tuple);
		return coords != null && filter.get(coords);
	}

	/**
	 * Same as getRaw(tuple) with tuple[index] taken as replacement.
	 */
	public boolean getRaw(Member[] tuple, Member replacement, int index) {
		// The clone leaves the caller's tuple unchanged.
		Member[] copy = tuple.clone();
		copy[index] = replacement;
		return getRaw(copy);
	}

	/**
	 * The members of the indexed dimensions; a position past the cube tuple takes the measure.
	 */
	protected Member[] project(Member[] cubeTuple, Member measure) {
		Member[] tuple = new Member[ordinals.length];
		for (int i = 0; i < tuple.length; i++) {
			// For a cube with 3 dimensions, ordinal 3 is past the tuple and takes the measure.
			tuple[i] = ordinals[i] >= cubeTuple.length ? measure : cubeTuple[ordinals[i]];
		}
		return tuple;
	}

	/**
	 * The global orders of the members, or null when one of them is fake.
	 */
	private static int[] coords(Member[] tuple) {
		int[] coords = new int[tuple.length];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = tuple[i].getGlobalOrder();
			// The scan stops at the first fake member; such a tuple is neither added nor found.
			if (coords[i] < 0) {
				return null;
			}
		}
		return coords;
	}

	public BBFilter getFilter() {
		return filter;
	}

	/**
	 * The same radix rule as Coordy and CoordsTrans.
	 */
	static int card(DimensionImpl dim) {
		// A card of 0 remains possible when the dimension has no members at all.
		int count = dim.getRealMemberCount();
		if (count == 0) {
			count = dim.getMemberCount();
		}
		return count;
	}
}
