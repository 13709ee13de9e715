/*
 * Keeps distinct objects in a growable array ordered by a Comparator and uses binary search to
 * locate, insert, fetch and remove them. Elements occupy indexes 0 to size-1 in ascending order,
 * and add and removeAt shift the tail with System.arraycopy to keep them contiguous.
 */
package kd.bos.algo.olap.util;

import java.util.Comparator;

/**
 * sorted array. 
 */
public class SortedArray {
	
	private static final int DEFAULT_INITIAL_CAPACITY = 1024;
	
	private static final float DEFAULT_RESIZE_FACTOR = 1.2f;
	
	private int initialCapacity;
	
	Comparator compare = null;
	
	int size = 0;
	
	Object[] array = null;
	
	
	/**
	 * @param compare not null.
	 * @param initialCapacity initial length of the backing array.
	 */
	public SortedArray(Comparator compare,int initialCapacity ) {
		this.compare = compare;
		this.initialCapacity = initialCapacity;
		array = new Object[initialCapacity];
	}
	
	/**
	 *use default capcity 
	 */
	public SortedArray(Comparator compare) {
		this(compare, DEFAULT_INITIAL_CAPACITY);
	}
	
	/**
	 * a binary sort find.
	 * @param obj
	 * @return index of a matching item, or a negative number, -(low+1),
	 * where low is the insertion position.
	 */
	 final public int find(Object obj){
		int lo = 0;
		int hi = size - 1;
		
	    // Compare receives the stored element first. Example over [10,20,30] searching for 25: mid
	    // 1 sets lo to 2, then mid 2 sets hi to 1, so the method returns -(2+1) = -3.
	    while (lo <= hi) {
	      int mid = (lo+hi)/2;
	      Object m = array[mid];
	      int cmp = compare.compare(m, obj);
	      if (cmp < 0) {
	    		  lo = mid + 1;
	      } else if (cmp > 0) {
	    		  hi = mid - 1;
	      } else {
	    		  /* obj equal m !*/
	    		  return mid;
	      }
	    }
	    
	    return 0 - (lo + 1);
	}
	
	 public void add(Object obj) {
		 int pos = find(obj);
		 // A match leaves the array unchanged, so objects equal by the comparator are kept once; a
		 // result of -3 decodes to insertion index 2.
		 if (pos < 0) {
			// return position.
			pos = 0-(pos+1);
			
			checkSizeForAdd();
			// copy array if needed.
			if (pos < size) {
			   System.arraycopy(array, pos, array, pos + 1, size - pos);
			}
			
			array[pos] = obj;
			size++;
		 }
	}
	
	 public Object remove(Object obj) {
		 // An absent object yields a negative index, which removeAt turns into null.
		 return removeAt(find(obj));
	}

	 public Object removeAt(int pos) {
		if (pos >=0) {
			
			Object ret = array[pos];
			
			int next = pos + 1;
			if (next < size) {
				System.arraycopy(array, next, array, pos, size - next);
			}
			
			size--;
			return ret;
		}
		return null;
	}

    public int size() {
		return size;
	}

	public void clear() {
		array = new Object[initialCapacity];
		size = 0;
	}
	
	public void purge() {
		// Shrinks the backing array to exactly size, so the next add reallocates.
		if (array.length > size) {
			Object[] old = array;
			array = new Object[size];
			System.arraycopy(old, 0, array, 0, size);
		}
	}

	final public Object get(Object v) {
		int i = find(v);
		// Returns the stored element that compares equal, which may be a different instance from
		// v.
		if (i>-1) {
			return array[i];
		}else{
			return null;
		}
		
	}

	final void checkSizeForAdd() {
		if (size >= array.length) {
			
			Object[] old = array;
			// New length is 1.2 times the old plus one, e.g. 1024 slots become 1229; the +1 also
			// lets a zero-length array grow.
			array = new Object[(int) (old.length * DEFAULT_RESIZE_FACTOR) + 1];
			System.arraycopy(old, 0, array, 0, old.length);
		}	
			
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < size; i++) {
			sb.append("\n");
			sb.append(String.valueOf(i));
			sb.append(": ");
			sb.append(array[i]);
		}
		sb.append("\n");
		return sb.toString();
	}
}
