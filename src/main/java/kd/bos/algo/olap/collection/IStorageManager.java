/*
 * Declares storage for array lists kept under integer ids: saving returns an id, which is later
 * used to fetch or remove the list.
 */
package kd.bos.algo.olap.collection;

import java.io.IOException;

import kd.bos.algo.olap.OlapException;

public interface IStorageManager 
{
	int LIST_MAX_SIZE_TO_CACHE=10000;
	ArrayList getArrayList(int id) throws IOException ,OlapException;
	int saveArrayList(ArrayList arrayList) throws IOException;
	void remove(int id)throws IOException ;
	void release();
}
