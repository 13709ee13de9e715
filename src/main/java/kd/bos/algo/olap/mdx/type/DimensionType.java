/*
 * Describes an expression typed by one whole dimension, which reports that dimension's first
 * hierarchy and never a level.
 */
package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;

public class DimensionType implements Type{
	private final Dimension dimension;
	
	public static DimensionType forDimension(Dimension dimension) {
		return new DimensionType(dimension);
	}
	
	public DimensionType(Dimension dimension) {
		this.dimension = dimension;
	}
	
    public boolean usesDimension(Dimension dimension) {
        return this.dimension==dimension;
    }
    
    public Hierarchy getHierarchy() {
        // Picks the dimension's first hierarchy; a null dimension gives null, and a dimension with
        // no hierarchies would throw an index exception.
        return dimension==null 
        		? null : dimension.getHierarchies()[0];
    }
    public Level getLevel() {
    	return null;
    }	

}
