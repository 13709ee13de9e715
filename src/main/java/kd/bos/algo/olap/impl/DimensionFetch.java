/*
 * Turns table rows into members one at a time, then finish completes the build.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.dbsource.Table;

interface DimensionFetch
{
	MemberImpl fetch(Table table) throws OlapException;
	void finish() throws OlapException;
}
