/*
 * A permission type with the items it covers.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class PermissionDef implements Serializable {
	public String type;

	public PermissionItemDef[] items;
}
