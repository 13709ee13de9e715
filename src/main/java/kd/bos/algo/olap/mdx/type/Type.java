/*
 * Contract for expression types: whether a dimension is used, and which hierarchy and level,
 * either possibly null, apply.
 */
package kd.bos.algo.olap.mdx.type;

import java.io.Serializable;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

public interface Type extends Serializable{
    public boolean usesDimension(Dimension dimension);
    public Hierarchy getHierarchy();
    public Level getLevel();
}
