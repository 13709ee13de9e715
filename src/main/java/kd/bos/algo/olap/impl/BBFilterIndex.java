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
	 * Adds the projection of a full cube tuple. A tuple holding a fake member (global order -1)
	 * is not added, since its offset would alias another point.
	 */
	public void add(Member[] cubeTuple) {
		int[] coords = new int[ordinals.length];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = cubeTuple[ordinals[i]].getGlobalOrder();
			if (coords[i] < 0) {
				return;
			}
		}
		filter.set(coords);
	}

	/**
	 * True when the projection of the full cube tuple was added; false for a fake member.
	 */
	public boolean get(Member[] cubeTuple) {
		int[] coords = new int[ordinals.length];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = cubeTuple[ordinals[i]].getGlobalOrder();
			if (coords[i] < 0) {
				return false;
			}
		}
		return filter.get(coords);
	}

	/**
	 * Adds a narrow tuple whose members are in the order of the index's dimensions.
	 */
	public void addRaw(Member[] tuple) {
		int[] coords = new int[tuple.length];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = tuple[i].getGlobalOrder();
			if (coords[i] < 0) {
				return;
			}
		}
		filter.set(coords);
	}

	public boolean getRaw(Member[] tuple) {
		return getRaw(tuple, null, -1);
	}

	/**
	 * Same as getRaw(tuple) with tuple[index] taken as replacement, without copying the tuple.
	 */
	public boolean getRaw(Member[] tuple, Member replacement, int index) {
		int[] coords = new int[tuple.length];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = (i == index ? replacement : tuple[i]).getGlobalOrder();
			if (coords[i] < 0) {
				return false;
			}
		}
		return filter.get(coords);
	}

	public BBFilter getFilter() {
		return filter;
	}

	/**
	 * The same radix rule as Coordy and CoordsTrans.
	 */
	static int card(DimensionImpl dim) {
		int count = dim.getRealMemberCount();
		if (count == 0) {
			count = dim.getMemberCount();
		}
		return count;
	}
}
