/*
 * A hashable key for a cell, built from an array of ordinals. Its hash is computed once, when the
 * key is made.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;

public class CellKey implements Serializable {
	private static final long serialVersionUID = 2459364436643363834L;
	public int[] ordinals;
	private int hashCode;

	public CellKey(int[] ordinals) {
		this.ordinals = ordinals;
		// The hash is cached here, so the ordinals array must not change while the key is in a
		// map; copy gives a key with its own array.
		hashCode = makeCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == null)
			return false;
		CellKey other = (CellKey) o;
		for (int i = 0; i < ordinals.length; i++) {
			if (other.ordinals[i] != ordinals[i])
				return false;
		}
		return true;

	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	public int makeCode() {
		int h = 1;
		for (int i = 0; i < ordinals.length; i++) {
			// Shifts left by two, then XORs the ordinal: {1,2} gives 1, then 5, then 22.
			h = h << 2 ^ ordinals[i];
		}
		return h;
	}

	public CellKey copy() {
		return new CellKey(this.ordinals.clone());
	}
}
