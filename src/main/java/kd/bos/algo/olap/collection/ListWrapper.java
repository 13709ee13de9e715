/*
 * Gives the IList operations by delegating to an inner list. Every changing call stores the list
 * that the inner operation returns, because that can be a different object, such as the UnionList
 * a JoinList returns on add.
 */
package kd.bos.algo.olap.collection;

import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;

public class ListWrapper implements IList{
	IInnerList innerList;
	ListWrapper(IInnerList innerList)
	{
		this.innerList=innerList;
	}
	@Override
	public  void add(Object o) {
		innerList=innerList.innerAdd(o);
	}
	@Override
	public  void addArray(Object[] objects) {
		innerList=innerList.innerAddArray(objects);
	}
	
	@Override
	public  void addList(IList list) {
		// Only ListWrapper arguments are accepted; any other IList fails the cast.
		ListWrapper listWrapper=(ListWrapper)list;
		innerList=innerList.innerAddList(listWrapper.innerList);
	}
	@Override
	public  boolean contains(Object o) {
		return innerList.contains(o);
	}
	@Override
	public  Object get(int index) {
		return innerList.get(index);
	}
	@Override
	public  Object getFirst() {
		return innerList.getFirst();
	}
	@Override
	public  Object getLast() {
		return innerList.getLast();
	}
	@Override
	public  boolean isEmpty() {
		return innerList.isEmpty();
	}
	@SuppressWarnings("rawtypes")
	@Override
	public Iterator iterator() {
		return innerList.iterator();
	}
	@Override
	public  int size() {
		return innerList.size();
	}
	@Override
	public IList subList(int begin, int end) {
		// The sublist gets its own wrapper, so later adds to it rebind only that wrapper.
		IInnerList il=innerList.subList(begin,end);
		return new ListWrapper(il);
	}
	@Override
	public Object[] toArray(Object[] a) {
		return innerList.toArray(a);
	}
	@Override
	public void addFirst(Object o) {
		innerList=innerList.innerAddFirst(o);

	}
	@Override
	public void sort(ObjectComparator comparator) throws OlapException {
		innerList = innerList.sort(comparator);
	}
	@Override
	public IList trimEmpty() {
		// Returns this wrapper itself, not a copy.
		innerList=innerList.trimEmpty();
		return this;
	}

}
