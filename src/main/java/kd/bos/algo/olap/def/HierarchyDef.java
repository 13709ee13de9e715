/*
 * Public-field definition of a hierarchy: names, captions, levels, ordering and all-member
 * settings; hasAll starts false and aggregate starts true, and toString omits the name when it is
 * null.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class HierarchyDef implements Serializable {

	private static final long serialVersionUID = -8774172016868715559L;

	public HierarchyDef() {
	}

	public String name;

	public String caption;

	public String description;

	public boolean hasAll = false;

	public String allMemberName;

	public String allMemberCaption;

	public String v$AllMemberCaption;

	public boolean aggregate = true;

	public String orderBy;

	public String orderMethod;

	public LevelDef[] levels;

	public String toString() {
		if (name == null)
			return "[Hierarchy]";
		return "[Hierarchy '" + name + "']";
	}
}
