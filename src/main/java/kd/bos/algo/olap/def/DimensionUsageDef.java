/*
 * Dimension definition with an extra foreignKey field and its own toString label.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class DimensionUsageDef extends AbstractCubeDimensionDef implements Serializable {
	public String foreignKey;

	public String toString() {
		return "[DimensionUsage '" + name + "']";
	}
}
