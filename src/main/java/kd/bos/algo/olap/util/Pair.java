/*
 * Holds two values of independent types, fixed at construction, with getters only.
 */
package kd.bos.algo.olap.util;

/**
 * An immutable pair of two values.
 */
public final class Pair<A, B> {
	private final A value0;

	private final B value1;

	public Pair(A value0, B value1) {
		this.value0 = value0;
		this.value1 = value1;
	}

	public A getValue0() {
		return value0;
	}

	public B getValue1() {
		return value1;
	}
}
