/*
 * Declares the factory for list wrappers plus shared size limits; ARRAY_BLOCK_SIZE is the block
 * length that ListSortUtil sorts and merges by.
 */
package kd.bos.algo.olap.collection;

import kd.bos.algo.olap.Member;

/**
 * 生产 IList、IMemberList的工厂类
 */
public interface IListFactory 
{
int ARRAY_BLOCK_SIZE=10000;
	int ARRAYLIST_MAX_SIZE_TO_CACHE = 5000;
	 IList createArrayList(int capacity);
	 IList createArrayList();
	 IList createArrayList(Object[] array);
	 IMemberList createMemberList(int capacity);
	 IMemberList createMemberList();
	 IMemberList createMemberList(Member[] array);
	 IList createJoinList(IList list1,IList list2);
	IList createUnionList(IList list1, IList list2);
	void release();
}
