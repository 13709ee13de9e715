/*
 * A concrete dimension definition that adds nothing to its abstract base.
 */
package kd.bos.algo.olap.def;

public class CubeDimensionDef extends AbstractCubeDimensionDef {
}
