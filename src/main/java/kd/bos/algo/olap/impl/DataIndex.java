/*
 * Stores value rows keyed by a member tuple and returns them by that tuple.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;

public interface DataIndex {
	boolean addRecord(Member[] pk, Object[] values) throws OlapException;
	public Object[] getData(Member[] pk) throws OlapException;
}
