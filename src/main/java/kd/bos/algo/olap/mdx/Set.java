/*
 * A named set: a schema element carrying an expression, its type and a settable name.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * a named Set
 * 
 */
public interface Set extends OlapElement {
	public void setName(String name);

	public Exp getExp();

	public Type getExpType();
}
