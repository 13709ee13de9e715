package kd.bos.algo.olap.cubedata;

import java.util.List;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.impl.DimensionImpl;
import kd.bos.algo.olap.util.BitSetFactory;
import kd.bos.algo.olap.util.LongBitSet;

/**
 * Marks member combinations whose calculation is disabled, using a bitset keyed by CoordsTrans
 * codes.
 */
public class DisableCalcTester {

	private CoordsTrans coordsTrans;
	private LongBitSet disableCalcBitSet = BitSetFactory.createLongBitSet();

	public DisableCalcTester init(List<String> dimNumbers, Cube cube, List<String[]> disCalcMembers) {
		Dimension[] dimensions = cube.getDimensions();

		int[] dimIndexes = new int[dimNumbers.size()];
		// A dimension name with no match leaves its index at 0, which is the first dimension.
		for (int i = 0; i < dimNumbers.size(); i++) {
			for (int j = 0; j < dimensions.length; j++) {
				if (dimNumbers.get(i).equals(dimensions[j].getName())) {
					dimIndexes[i] = j;
					break;
				}
			}
		}

		coordsTrans = new CoordsTrans(dimIndexes, dimensions);

		int[] keys = new int[dimNumbers.size()];

		for (String[] disCalcMember : disCalcMembers) {
			for (int i = 0; i < disCalcMember.length; i++) {
				// Each name array must follow the order of dimNumbers; a name that is not found
				// gives a null member and then an NPE.
				Member member = ((DimensionImpl) dimensions[dimIndexes[i]]).getMemberByName(disCalcMember[i]);
				keys[i] = member.getGlobalOrder();
			}
			long trans = coordsTrans.transform(keys);

			// A row whose code overflows (-1) has no code of its own and is not stored.
			if (trans >= 0) {
				disableCalcBitSet.set(trans);
			}
		}

		return this;
	}

	/**
	 * Looks up the same code computed from the members; an overflowing probe reads bit -1, which
	 * is never set.
	 */
	public boolean test(Member[] ms) {
		long trans = coordsTrans.transform(ms);
		boolean hasInBitSet = disableCalcBitSet.get(trans);
		if (hasInBitSet) {
			return true;
		}
		return false;
	}

}
