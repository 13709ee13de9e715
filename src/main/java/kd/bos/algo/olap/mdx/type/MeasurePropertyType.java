/*
 * Describes an expression yielding a measure property, carrying the Property but no hierarchy or
 * level.
 */
package kd.bos.algo.olap.mdx.type;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Property;

public class MeasurePropertyType implements Type{
	private Property property;
    
    public MeasurePropertyType(Property property) {
        this.property = property;
    }

	public boolean usesDimension(Dimension dimension) {
		// Ignores the stored property: any measure dimension counts as used, and a null dimension
		// throws.
		return dimension.isMeasureDimension();
	}

	public Hierarchy getHierarchy() {
		return null;
	}

	public Level getLevel() {
		return null;
	}

	public Property getProperty(){
		return property;
	}

}
