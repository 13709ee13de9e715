/*
 * Defines the list operations that callers see. Adds return nothing because the implementation
 * rebinds its internal list itself, and EMPTY is one shared instance.
 */
package kd.bos.algo.olap.collection;

import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;

/**
 * IList 对List接口的 Wrapper 
 *不支持 remove, set 操作
 *支持 addList(IList)
 */
public interface IList {

	IList EMPTY =new ListWrapper(new ArrayList(0));
	 void add(Object o) ;
	 
	 void addFirst(Object o) ;
	 
	 void addArray(Object[] array); 
	 
	 void addList(IList list);
	 
	 int size() ;
	 
	 Object get(int index);
	 
	 Object getFirst() ;
	 
	 Object getLast() ;
	 
	 IList subList(int begin, int end) ;
	 
	 boolean contains(Object o);
	 
	 boolean isEmpty() ;
	 
	 @SuppressWarnings("rawtypes")
	Iterator iterator();
	 
	 Object[] toArray(Object[] a);
	 
	 /**
	  * Sorts from the caller's view, since the wrapper replaces its contents with the sorted list.
	  */
	 void sort(ObjectComparator comparator) throws OlapException;
	
	 IList trimEmpty();

}
