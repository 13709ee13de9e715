/*
 * Carries a relation's name, assigned directly to the package field, and the dimensions it links,
 * which setDimensions stores.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Relation;

/**
 * A named relation between shared dimensions.
 */
public class RelationImpl implements Relation, Serializable {
	private static final long serialVersionUID = 6021541237398764512L;

	String name;
	private Dimension[] dims;

	public RelationImpl() {
	}

	/**
	 * The array is kept and returned by reference, not copied.
	 */
	void setDimensions(Dimension[] dims) {
		this.dims = dims;
	}

	public String getName() {
		return name;
	}

	public Dimension[] getDimensions() {
		return dims;
	}
}
