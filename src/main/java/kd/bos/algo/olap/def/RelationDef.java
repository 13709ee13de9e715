package kd.bos.algo.olap.def;

import java.io.Serializable;

/**
 * A <code>RelationDef</code> is the collection of master-detail relations
 * definitions.
 */
public class RelationDef implements Serializable {
	// default
	public RelationDef() {
	}

	public String name;

	public String dimensions;

	public String toString() {
		return "[Relation '" + name + "']";
	}
}
