/*
 * Name and value pair held in a calculated member's properties array.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class CalculatedMemberPropertyDef implements Serializable {
	private static final long serialVersionUID = -8515954900916113736L;

	public String name;

	public String value;
}
