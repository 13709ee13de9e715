package kd.bos.algo.olap.util;

import kd.bos.algo.olap.OlapException;

/**
 * Comparator that may fail with an OlapException instead of a runtime exception.
 */
public interface ObjectComparator {
	/**
	 * @param left
	 * @param right
	 * @return 0 means =, 1 means >,-1 means <
	 * @throws OlapException if  failed to compare two Java object fro comparable.
	 */
	int compare(Object left, Object right)throws OlapException;
}
