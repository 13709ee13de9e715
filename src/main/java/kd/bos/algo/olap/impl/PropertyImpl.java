/*
 * Represents a level property whose name, caption, description, column and data type live in the
 * inherited property map that SchemaBuilder fills with setProperty. It reports no hierarchy or
 * dimension: both return null, and its other lookups throw UnsupportedOperationException.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.Property;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.Type;

public class PropertyImpl extends CubeElementBase implements Property {
	public static final long serialVersionUID = 12346535377547547L;

	public Type getExpType() {
		throw new UnsupportedOperationException();
	}

	public int getCategory() {
		throw new UnsupportedOperationException();
	}

	public String getUniqueName() {
		throw new UnsupportedOperationException();
	}

	public OlapElement lookupChild(SchemaReader schemaReader, String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Hierarchy getHierarchy() {
		return null;
	}

	@Override
	public Dimension getDimension() {
		return null;
	}

}
