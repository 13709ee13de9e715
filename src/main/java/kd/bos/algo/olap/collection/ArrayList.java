package kd.bos.algo.olap.collection;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;
import kd.bos.algo.olap.util.Util;

/**
 * A growable array. Adds change this list and return it, except on the shared IInnerList.EMPTY,
 * where they go to a new list.
 */
public class ArrayList implements IInnerList {
	private Object[] elements;

	private int size;

	public ArrayList() {
		// Starts with room for 10 elements.
		this(10);
	}

	/**
	 * The capacity is only a hint; the list grows past it.
	 */
	public ArrayList(int initialCapacity) {
		// A negative capacity throws NegativeArraySizeException. Zero is allowed, and the first
		// add grows the array to 1.
		elements = new Object[initialCapacity];
	}

	public static ArrayList newOne(Object o) {
		ArrayList list = new ArrayList(1);
		list.innerAdd(o);
		return list;
	}

	/**
	 * The list that an add changes: this one, or a new one in place of EMPTY.
	 */
	private ArrayList target() {
		// This is an identity check. EMPTY is never changed, so callers must use the list an add
		// returns.
		return this == IInnerList.EMPTY ? new ArrayList() : this;
	}

	private void ensureCapacity(int min) {
		if (min > elements.length) {
			// Grows by half plus one, or straight to min when that is larger: 10 becomes 16, then
			// 25.
			elements = Arrays.copyOf(elements, Math.max(min, elements.length * 3 / 2 + 1));
		}
	}

	@Override
	public IInnerList innerAdd(Object o) {
		ArrayList list = target();
		list.ensureCapacity(list.size + 1);
		list.elements[list.size++] = o;
		return list;
	}

	@Override
	public IInnerList innerAddFirst(Object o) {
		ArrayList list = target();
		list.ensureCapacity(list.size + 1);
		// Shifts every element one slot right, so adding first costs time in proportion to size.
		System.arraycopy(list.elements, 0, list.elements, 1, list.size);
		list.elements[0] = o;
		list.size++;
		return list;
	}

	/**
	 * The elements are copied; the caller keeps its array.
	 */
	@Override
	public IInnerList innerAddArray(Object[] array) {
		return target().append(array, array.length);
	}

	private ArrayList append(Object[] array, int length) {
		ensureCapacity(size + length);
		System.arraycopy(array, 0, elements, size, length);
		size += length;
		return this;
	}

	/**
	 * Another ArrayList is copied in; any other kind of list is joined lazily in a UnionList.
	 */
	@Override
	public IInnerList innerAddList(IInnerList list) {
		if (list == this) {
			throw new IllegalArgumentException("List can't addList itself.");
		}
		if (list.isEmpty()) {
			// An empty argument returns this list unchanged, even when this is EMPTY.
			return this;
		}
		if (list instanceof ArrayList) {
			ArrayList other = (ArrayList) list;
			return target().append(other.elements, other.size);
		}
		return new UnionList(this, list);
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int realSize() {
		return size;
	}

	@Override
	public Object get(int index) {
		if (index < 0 || index >= size)
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		return elements[index];
	}

	@Override
	public Object getFirst() {
		return size == 0 ? null : elements[0];
	}

	@Override
	public Object getLast() {
		return size == 0 ? null : elements[size - 1];
	}

	@Override
	public IInnerList subList(int begin, int end) {
		// Equal bounds give EMPTY before any bounds check, so subList(5, 5) works even on a
		// shorter list.
		if (begin == end)
			return EMPTY;
		if (begin > end)
			throw new IllegalArgumentException("Illegal Argument subList(" + begin + "," + end + ")");
		if (begin < 0 || end > size)
			throw new IndexOutOfBoundsException("subList(" + begin + "," + end + ")" + ",size=" + size);
		// The sublist is a copy; later adds to this list don't reach it.
		ArrayList list = new ArrayList(end - begin);
		System.arraycopy(elements, begin, list.elements, 0, end - begin);
		list.size = end - begin;
		return list;
	}

	/**
	 * An array probe matches an equal array element. A probe of one element also matches that
	 * element itself, since JoinList.contains splits tuples into arrays even for single members.
	 */
	@Override
	public boolean contains(Object o) {
		for (int i = 0; i < size; i++) {
			Object e = elements[i];
			if (o instanceof Object[]) {
				Object[] probe = (Object[]) o;
				if (e instanceof Object[]) {
					if (Arrays.equals((Object[]) e, probe))
						return true;
				} else if (probe.length == 1 && Util.equals(e, probe[0])) {
					return true;
				}
			} else if (Util.equals(e, o)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public boolean isEmpty() {
		return size == 0;
	}

	@Override
	public Iterator iterator() {
		return new Itr();
	}

	private class Itr implements Iterator, Resetable {
		int cursor = 0;

		@Override
		public boolean hasNext() {
			// Reads size and elements live, so adds made during iteration are seen. There is no
			// concurrent-modification check.
			return cursor < size;
		}

		@Override
		public Object next() {
			if (cursor >= size)
				throw new NoSuchElementException();
			return elements[cursor++];
		}

		@Override
		public void reset() {
			// Lets the same iterator walk the list again from the start.
			cursor = 0;
		}
	}

	@Override
	public Object[] toArray() {
		// A copy trimmed to size; changing it doesn't change the list.
		return Arrays.copyOf(elements, size);
	}

	/**
	 * Fills a when it is large enough, as callers rely on; else a new array of a's component type.
	 */
	@Override
	public Object[] toArray(Object[] a) {
		// When a is longer than size, the slots from size on keep their old contents.
		Object[] result = a.length >= size ? a : (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
		System.arraycopy(elements, 0, result, 0, size);
		return result;
	}

	/**
	 * Returns a new sorted list; this one is unchanged.
	 */
	@Override
	public IInnerList sort(ObjectComparator comparator) throws OlapException {
		return new ListSortUtil(this).sort(comparator);
	}

	@Override
	public boolean isSorted() {
		// Order is never tracked here, so callers always treat this list as unsorted.
		return false;
	}

	@Override
	public IInnerList trimEmpty() {
		// Drops spare capacity only; the elements and size stay the same.
		if (elements.length > size) {
			elements = Arrays.copyOf(elements, size);
		}
		return this;
	}
}
