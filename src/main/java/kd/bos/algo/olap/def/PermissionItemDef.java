/*
 * One permission entry made of a type, a name and a column, labelled by name in toString.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class PermissionItemDef implements Serializable {
	public PermissionItemDef() {
	}

	public String type;

	public String name;

	public String column;

	public String toString() {
		return "[Item '" + name + "']";
	}
}
