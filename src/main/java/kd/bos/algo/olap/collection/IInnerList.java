/*
 * Defines the storage-level list that wrappers delegate to. Each add method returns the list to
 * use afterwards, which can be a new object, so callers must replace their reference with the
 * result.
 */
package kd.bos.algo.olap.collection;

import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;

public interface IInnerList 
{
	IInnerList EMPTY =new ArrayList(0);
	 IInnerList innerAdd(Object o) ;
	 IInnerList innerAddFirst(Object o) ;
	 IInnerList innerAddArray(Object[] array); 
	 IInnerList innerAddList(IInnerList list);
	 int size() ;
	 int realSize();
	 Object get(int index);
	 Object getFirst() ;
	 Object getLast() ;
	 IInnerList subList(int begin, int end) ;
	 boolean contains(Object o);
	 boolean isEmpty() ;
	 Iterator iterator() ;
	 Object[] toArray();
	 Object[] toArray(Object[] a);
	 IInnerList sort(ObjectComparator comparator) throws OlapException;
	 boolean isSorted();
	 IInnerList trimEmpty();
}
