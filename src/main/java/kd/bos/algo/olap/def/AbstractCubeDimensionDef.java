/*
 * Base for cube dimension definitions, holding names, type, hierarchies, a dependent dimension and
 * optional SQL in public fields; toString labels it by name.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

abstract public class AbstractCubeDimensionDef implements Serializable {

	AbstractCubeDimensionDef() {
	}

	public String name;

	public String caption;

	public String description;

	public String type;

	public HierarchyDef[] hierarchies;

	public String dependOnDimension;
	
	public String sql;
	
	public String toString() {
		return "[Dimension '" + name + "']";
	}
}
