/*
 * Presents several IInnerList sub-lists as one list, holding them in a flat array where no element
 * is itself a UnionList. Reads such as get, size, contains and the iterator walk the sub-lists in
 * order and add up their sizes to map a global index to a local one. Every add goes to the first
 * or last sub-list and stores whatever list that call returns. When that result is a UnionList,
 * merge re-flattens the array so the no-nesting rule holds.
 */
package kd.bos.algo.olap.collection;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;

/**
 * 两个及以上列表合并，嵌套的 UnionList 会被展开为平铺的子列表。
 */
public class UnionList implements IInnerList {
	/**
	 * Sub-lists in order, flattened by merge in both constructors; element order is the order of
	 * this array.
	 */
	IInnerList[] lists;

	/**
	 * Value returned by isSorted; this class itself never assigns it.
	 */
	boolean sorted;

	UnionList(IInnerList list1, IInnerList list2) {
		this(new IInnerList[] { list1, list2 });
	}

	UnionList(IInnerList[] lists) {
		this.lists = lists;
		merge();
	}

	public IInnerList getList(int index) {
		return lists[index];
	}

	@Override
	public IInnerList innerAdd(Object o) {
		IInnerList last = lists[lists.length - 1];
		lists[lists.length - 1] = last.innerAdd(o);
		if (lists[lists.length - 1] instanceof UnionList) {
			merge();
		}
		return this;
	}

	@Override
	public IInnerList innerAddList(IInnerList list) {
		// A list may not be appended to itself.
		if (list == this) {
			throw new IllegalArgumentException("List can't addList itself.");
		}
		// A one-element list is added as its single element through innerAdd.
		if (list.size() == 1) {
			return innerAdd(list.get(0));
		}
		IInnerList last = lists[lists.length - 1];
		last = last.innerAddList(list);
		lists[lists.length - 1] = last;
		if (last instanceof UnionList) {
			merge();
		}
		return this;
	}

	@Override
	public Object get(int index) {
		rangeCheck(index);
		for (int i = 0; i < lists.length; i++) {
			IInnerList list = lists[i];
			int size = list.size();
			if (index < size) {
				return list.get(index);
			}
			index -= size;
		}
		return null;
	}

	@Override
	public int size() {
		int size = 0;
		for (int i = 0; i < lists.length; i++) {
			size += lists[i].size();
		}
		return size;
	}

	@Override
	public int realSize() {
		int size = 0;
		for (int i = 0; i < lists.length; i++) {
			size += lists[i].realSize();
		}
		return size;
	}

	@Override
	public Iterator<?> iterator() {
		return new Itr();
	}

	private void rangeCheck(int index) {
		if (index >= 0 && index < size()) {
			return;
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size());
	}

	/**
	 * Iterator that creates sub-list iterators lazily and keeps them in itrs so that reset can
	 * rewind them instead of building new ones.
	 */
	class Itr implements Iterator, Resetable {
		Iterator[] itrs = null;
		Iterator cur = null;
		int index = 0;

		Itr() {
			itrs = new Iterator[lists.length];
			cur = lists[0].iterator();
			itrs[0] = cur;
			index = 0;
		}

		/**
		 * Set by hasNext so that next does not call it again; hasNext has already moved cur to a
		 * sub-list with an element.
		 */
		boolean passHasNext;

		@Override
		public boolean hasNext() {
			passHasNext = true;
			if (cur.hasNext()) {
				return true;
			} else {
				// Moves forward past empty sub-lists to the next one that has an element.
				while (index < lists.length - 1) {
					if (itrs[index + 1] != null) {
						cur = itrs[++index];
					} else {
						cur = lists[++index].iterator();
						itrs[index] = cur;
					}
					if (cur.hasNext()) {
						return true;
					}
				}
				return false;
			}
		}

		@Override
		public Object next() {
			if (!passHasNext && !hasNext()) {
				throw new NoSuchElementException();
			}
			passHasNext = false;
			return cur.next();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void reset() {
			// Each sub-list iterator must implement Resetable, or the cast throws
			// ClassCastException.
			for (int i = 0; i < itrs.length; i++) {
				// 尚未遍历到的子列表还没有创建迭代器
				if (itrs[i] != null) {
					((Resetable) itrs[i]).reset();
				}
			}
			index = 0;
			cur = itrs[0];
			passHasNext = false;
		}
	}

	@Override
	public boolean isEmpty() {
		return size() == 0;
	}

	/**
	 * Finds the sub-lists holding begin and end; with sizes [3,4,5], subList(2,9) gives index1=0
	 * offset1=2, index2=2 offset2=2, and returns a UnionList of list0[2,3), all of list1, and
	 * list2[0,2), which is 7 elements.
	 */
	@Override
	public IInnerList subList(int begin, int end) {
		if (begin == end) {
			return EMPTY;
		}
		if (begin > end) {
			throw new IllegalArgumentException("Illegal Argument subList(" + begin + "," + end + ")");
		}
		if (begin >= 0 && end <= size()) {
			int index1 = 0;
			int index2 = 0;
			int offset1 = 0;
			int offset2 = 0;
			int size = 0;
			boolean found1 = false;
			boolean found2 = false;
			for (int i = 0; i < lists.length; i++) {
				// Because of >=, a begin on a boundary picks the earlier sub-list with offset
				// equal to its size; the size check before the first slice then skips that empty
				// slice.
				if (!found1 && (size + lists[i].size() >= begin)) {
					index1 = i;
					offset1 = begin - size;
					found1 = true;
				}
				if (!found2 && (size + lists[i].size() >= end)) {
					index2 = i;
					offset2 = end - size;
					found2 = true;
				}
				size += lists[i].size();
			}
			// When both ends fall in one sub-list, that sub-list's own subList is returned rather
			// than a new UnionList.
			if (index1 == index2) {
				return lists[index1].subList(offset1, offset2);
			}
			ArrayList container = new ArrayList();
			if (lists[index1].size() > offset1) {
				container.innerAdd(lists[index1].subList(offset1, lists[index1].size()));
			}
			// Sub-lists wholly inside the range are added as they are, without copying.
			while (++index1 < index2) {
				container.innerAdd(lists[index1]);
			}
			if (offset2 > 0) {
				container.innerAdd(lists[index2].subList(0, offset2));
			}
			IInnerList[] lists = (IInnerList[]) container.toArray(new IInnerList[0]);
			return new UnionList(lists);
		}
		throw new IndexOutOfBoundsException("subList(" + begin + "," + end + ")," + "size=" + size());
	}

	@Override
	public boolean contains(Object o) {
		for (int i = 0; i < lists.length; i++) {
			if (lists[i].contains(o))
				return true;
		}
		return false;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Object[] toArray() {
		Object[] a = new Object[size()];
		int index = 0;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			a[index++] = iter.next();
		}
		return a;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public Object[] toArray(Object[] a) {
		// A new array with the passed array's component type and exactly size() slots is always
		// allocated; the argument's own length is ignored.
		a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size());
		int index = 0;
		Iterator iter = iterator();
		while (iter.hasNext()) {
			a[index++] = iter.next();
		}
		return a;
	}

	@Override
	public Object getFirst() {
		for (int i = 0; i < lists.length; i++) {
			if (!lists[i].isEmpty()) {
				return lists[i].getFirst();
			}
		}
		return null;
	}

	@Override
	public Object getLast() {
		for (int i = lists.length - 1; i >= 0; i--) {
			if (!lists[i].isEmpty()) {
				return lists[i].getLast();
			}
		}
		return null;
	}

	@Override
	public IInnerList innerAddFirst(Object o) {
		lists[0] = lists[0].innerAddFirst(o);
		if (lists[0] instanceof UnionList) {
			merge();
		}
		return this;
	}

	@Override
	public IInnerList innerAddArray(Object[] objects) {
		int index = lists.length - 1;
		lists[index] = lists[index].innerAddArray(objects);
		if (lists[index] instanceof UnionList) {
			merge();
		}
		return this;
	}

	/**
	 * Rebuilds lists depth-first, so nested elements keep their order and the array never holds a
	 * UnionList.
	 */
	private void merge() {
		java.util.ArrayList container = new java.util.ArrayList();
		getChildren(container, this);
		lists = (IInnerList[]) container.toArray(new IInnerList[0]);
	}

	private void getChildren(java.util.ArrayList container, UnionList unionList) {
		IInnerList[] lists = unionList.lists;
		for (int i = 0; i < lists.length; i++) {
			if (lists[i] instanceof UnionList) {
				getChildren(container, (UnionList) lists[i]);
			} else {
				container.add(lists[i]);
			}
		}
	}

	@Override
	public boolean isSorted() {
		return sorted;
	}

	@Override
	public IInnerList sort(ObjectComparator comparator) throws OlapException {
		// Sorting is delegated to ListSortUtil, and its result is returned rather than this list.
		return new ListSortUtil(this).sort(comparator);
	}

	@Override
	public IInnerList trimEmpty() {
		// Each slot is replaced with its trimmed result, and merge is not run afterwards.
		for (int i = 0; i < lists.length; i++) {
			lists[i] = lists[i].trimEmpty();
		}
		return this;
	}

}
