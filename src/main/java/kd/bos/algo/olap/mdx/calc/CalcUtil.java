package kd.bos.algo.olap.mdx.calc;

/**
 * Helpers for arrays of calcs.
 */
public class CalcUtil {
	/**
	 * Returns a new array holding the calcs of a followed by those of b.
	 */
	public static Calc[] makeCalcs(Calc[] a, Calc[] b) {
		// Neither input array is changed; either may be empty, but not null.
		Calc[] calcs = new Calc[a.length + b.length];
		System.arraycopy(a, 0, calcs, 0, a.length);
		System.arraycopy(b, 0, calcs, a.length, b.length);
		return calcs;
	}
}
