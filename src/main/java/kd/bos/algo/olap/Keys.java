/*
 * Four string constants naming engine option keys: KSQL use, visible measures, SQL data reduction
 * and closing first.
 */
package kd.bos.algo.olap;

/**
 * 一些系统涉及的key
 * 为了避免与用户的key重了
 */
public interface Keys {
	public static final String USEKSQL = "OLAP_KEY_KSQL";
	
	public static final String MEASURE_VISIBLES = "OLAP_KEY_MEASURE_VISIBLES";
	
	public static final String USESQLDATAREDUCTION = "OLAP_KEY_SQLDATAREDUCTION";
	
	public static final String SHOULDCLOSEFIRST = "OLAP_KEY_SHOULDCLOSEFIRST";
	
}
