/*
 * Named partition whose dimensions are held as one string; toString labels it by name.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class PartitionDef implements Serializable {
	// default
	public PartitionDef() {
	}

	public String name;

	public String dimensions;

	public String toString() {
		return "[Partition '" + name + "']";
	}
}
