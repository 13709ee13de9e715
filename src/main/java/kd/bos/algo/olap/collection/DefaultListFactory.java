/*
 * Builds IList and IMemberList objects by wrapping inner lists: array-backed lists, a JoinList
 * holding the cross product of two lists, and a UnionList that chains two lists. Array inputs are
 * first copied into new array lists. IList inputs must be ListWrapper instances, because their
 * inner lists are taken out directly.
 */
package kd.bos.algo.olap.collection;

import kd.bos.algo.olap.Member;

public class DefaultListFactory implements IListFactory
{
	/**
	 * Shared instance handed out by ListFactoryFactory; the factory keeps no state, and release
	 * does nothing.
	 */
	public static DefaultListFactory instance = new DefaultListFactory();
	@Override
	public IList createArrayList(int capacity)
	{
		return new ListWrapper(new ArrayList(capacity));
	}
	@Override
	public IList createArrayList()
	{
		return new ListWrapper(new ArrayList());
	}
	@Override
	public IList createArrayList(Object[] array)
	{
		if(array==null)
		return new ListWrapper(IInnerList.EMPTY);
		else
		{
IInnerList list=new ArrayList(array.length);
// The add result is kept because an inner add may return a different list object than the one it
// was called on.
list=list.innerAddArray(array);
return  new ListWrapper(list);
		}
	}
	@Override
	public IMemberList createMemberList(int capacity)
	{
		return new MemberListWrapper(new ArrayList(capacity));
	}
	@Override
	public IMemberList createMemberList()
	{
		return new MemberListWrapper(new ArrayList());
	}
	@Override
	public IMemberList createMemberList(Member[] array)
	{
		// A null array yields a new empty wrapper, so adding to it changes no other list.
		if(array==null)
			return new MemberListWrapper(IInnerList.EMPTY);
			else
			{
	IInnerList list=new ArrayList(array.length);
	list=list.innerAddArray(array);
	return  new MemberListWrapper(list);
			}
	}
	@Override
	public IList createJoinList(IList list1,IList list2)
	{
		// Both arguments are cast to ListWrapper, so any other IList implementation throws
		// ClassCastException here.
		IInnerList innerList1=((ListWrapper)list1).innerList;
		IInnerList innerList2=((ListWrapper)list2).innerList;
		return new ListWrapper(new JoinList(innerList1,innerList2));
	}
	public IList createJoinList(Object[] list1,Object[] list2)
	{
		IInnerList innerList1=new ArrayList();
		innerList1=innerList1.innerAddArray(list1);
		IInnerList innerList2=new ArrayList();
		innerList2=innerList2.innerAddArray(list2);
		return new ListWrapper(new JoinList(innerList1,innerList2));
	}
	@Override
	public IList createUnionList(IList list1,IList list2)
	{
		IInnerList innerList1=((ListWrapper)list1).innerList;
		IInnerList innerList2=((ListWrapper)list2).innerList;
		return new ListWrapper(new UnionList(innerList1,innerList2));
		
	}
	public IList createUnionList(Object[] list1,Object[] list2)
	{
		IInnerList innerList1=new ArrayList();
		innerList1=innerList1.innerAddArray(list1);
		IInnerList innerList2=new ArrayList();
		innerList2=innerList2.innerAddArray(list2);
		return new ListWrapper(new UnionList(innerList1,innerList2));
	}
	@Override
	public void release()
	{
		
	}

}
