package kd.bos.algo.olap.util;

import java.util.Comparator;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * sorted array, allowed repeated values.
 * smaller values has less indexes.
 * iterator from index increasing order.
 */
public class RepeatableSortedArray {
	
	private static final int DEFAULT_INITIAL_CAPACITY = 32;
	
	private static final float DEFAULT_RESIZE_FACTOR = 1.2f;
	
	private int initialCapacity;
	
	Comparator compare = null;
	/**
	 * if an item is deleted ,it's next items will be copied to left.
	 */
	int size = 0;
	
	Object[] array = null;
	
	
	/**
	 * @param compare not null.
	 * @param initialCapacity initial length of the backing array.
	 */
	public RepeatableSortedArray(Comparator compare,int initialCapacity ) {
		this.compare = compare;
		this.initialCapacity = initialCapacity;
		array = new Object[initialCapacity];
	}
	
	/**
	 *use default capcity 
	 */
	public RepeatableSortedArray(Comparator compare) {
		this(compare, DEFAULT_INITIAL_CAPACITY);
	}
	
	/**
	 * a binary sort find.
	 * @param obj
	 * @return index of a matching item, or a negative number, -(low+1),
	 * where low is the insertion position.
	 */
	 final  private int find(Object obj){
		int lo = 0;
		int hi = size - 1;
		
	    while (lo <= hi) {
	      // lo+hi could overflow only for arrays close to Integer.MAX_VALUE in size.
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
	    
	    // Example: inserting into [1,3] a value of 2 ends with lo 1 and returns -2.
	    return 0 - (lo + 1);
	}
	
	 public void add(Object obj) {
		 int pos = find(obj);
		 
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
		 }else {
			 
			 // repeat, insert at the matched position.
			checkSizeForAdd();
			if (pos < size) {
				System.arraycopy(array, pos, array, pos + 1, size - pos);
			}
			
			array[pos] = obj;
			size++;			 
		 }	
	}
	
	 public Object removeFirst() {
		return removeAt(0);
	}
	 
	 public Object removeLast() {
		// On an empty array the index is -1, so this returns null.
		return removeAt(size-1);
	}

	 public Object removeAt(int pos) {
		if (pos >=0) {
			if (pos > size - 1) {
				return null; 
			}			
			Object ret = array[pos];
			
			int next = pos + 1;
			if (next < size) {
				// The last old slot keeps its reference after the shift; it is overwritten later
				// or dropped by purge.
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
		// Replaces the backing array rather than nulling slots, so the old items can be freed.
		array = new Object[initialCapacity];
		size = 0;
	}
	
	public void purge() {
		if (array.length > size) {
			Object[] old = array;
			array = new Object[size];
			System.arraycopy(old, 0, array, 0, size);
		}
	}

	final void checkSizeForAdd() {
		if (size >= array.length) {
			
			Object[] old = array;
			// Grows by 20 percent, and by at least one slot for short arrays.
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
	
	public Iterator iterator() {
		return new SortedArrayIterator();
	}
	
	class SortedArrayIterator implements Iterator{

		int pos = 0;
		@Override
		public boolean hasNext() {
			return pos < size;
		}

		@Override
		public Object next() throws NoSuchElementException {
			if (hasNext()) {
				return array[pos++];				
			}
			throw new NoSuchElementException();
		}

		@Override
		public void remove() throws NoSuchElementException {
			// Iterator removal is not supported; it throws even when elements remain.
			throw new NoSuchElementException();
		}
	}
}
