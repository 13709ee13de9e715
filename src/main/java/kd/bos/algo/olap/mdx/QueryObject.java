package kd.bos.algo.olap.mdx;

import java.io.Serializable;

/**
 * Abstract class for all mdx query oject.
 * 
 * 
 */
public abstract class QueryObject implements Serializable {

	/**
	 * generate mdx statement from  the regarding QueryObjcet 
	 */
	public abstract String toMdx();

}
