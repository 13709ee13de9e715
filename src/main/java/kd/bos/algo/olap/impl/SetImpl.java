/*
 * Represents a named set by its defining expression: hierarchy and dimension are read from the
 * expression's type on every call, so replacing the expression through setExp changes both.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.util.UniqueNameUtil;

/**
 * A named set of a WITH clause: its name and defining expression.
 */
public class SetImpl extends CubeElementBase implements kd.bos.algo.olap.mdx.Set {
	private static final long serialVersionUID = -4270529126536127730L;

	private Exp exp;

	public SetImpl(String name, Exp exp) {
		this.name = name;
		this.exp = exp;
	}

	public String getUniqueName() {
		// The unique name is rebuilt from the bare name on each call.
		return UniqueNameUtil.makeUniqueName(name);
	}

	/**
	 * A set has no children.
	 */
	public OlapElement lookupChild(SchemaReader schemaReader, String name) {
		return null;
	}

	public Hierarchy getHierarchy() {
		// A null type, as an unresolved FunCall gives, yields a null hierarchy and so a null
		// dimension.
		Type type = getExpType();
		return type == null ? null : type.getHierarchy();
	}

	public Dimension getDimension() {
		Hierarchy hierarchy = getHierarchy();
		return hierarchy == null ? null : hierarchy.getDimension();
	}

	public Exp getExp() {
		return exp;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public Type getExpType() {
		return exp.getType();
	}
}
