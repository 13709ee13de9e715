/*
 * Carries the hierarchy build result that a dimension build fills with key-to-member entries.
 */
package kd.bos.algo.olap.impl;

public class DimensionBuildResult {
	private HierarchyBuildResult hbr = new HierarchyBuildResult();

	public DimensionBuildResult(DimensionImpl dim) {
		
	}
	
	public HierarchyBuildResult getHierarchyBuildResult() {
		return hbr;
	}
}
