/*
 * Schema-level dimension that adds a source table, primaryKey and an optional permission to the
 * common dimension fields.
 */
package kd.bos.algo.olap.def;

public class SharedDimensionDef extends AbstractCubeDimensionDef {

	public String table;
	public String primaryKey;
	public PermissionDef permission;
	
}
