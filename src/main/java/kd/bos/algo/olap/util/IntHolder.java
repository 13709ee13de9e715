package kd.bos.algo.olap.util;

// used to hold a mutable int value.
public class IntHolder {
	/**
	 * Public field meant to be changed in place by whoever holds the reference.
	 */
	public int value;

	public IntHolder(int i) {
		value = i;
	}

}
