package kd.bos.algo.olap.impl;

import java.io.Serializable;

/**
 * Mutable holder of a member's "has data" flag.
 */
class HasData implements Serializable {
	private static final long serialVersionUID = -2950771364410983416L;

	/**
	 * Code in this package sets the flag directly; there is no accessor or setter.
	 */
	boolean hasData;

	HasData() {
	}
}
