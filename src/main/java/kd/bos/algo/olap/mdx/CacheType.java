/*
 * Fixed set of serializable caching options for calculated members. Each one pairs a display name,
 * returned by toString, with the keyword that toMdx writes before MEMBER.
 */
package kd.bos.algo.olap.mdx;

import java.io.Serializable;

public class CacheType implements Serializable{

	private static final long serialVersionUID = -6180417542489713071L;
	
	private String name;
	private String mdx;
	
	private CacheType(String name,String mdx){
		this.name = name;
		this.mdx = mdx;
	}
	
	public String toString(){
		return name;
	}
	
	public String toMdx(){
		return mdx;
	}
	
	/**
	 * NO has an empty keyword, so Formula.toMdx writes only the space that follows it.
	 */
	public static final CacheType NO = new CacheType("No Cache","");
	public static final CacheType CACHE = new CacheType("Cache","CACHE");
	public static final CacheType RECURSIVE_CACHE = new CacheType("Recursive Cache","RECURSIVE CACHE");
}
