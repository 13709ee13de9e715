/*
 * Presents the cross product of two lists without building it. Element i pairs row i /
 * list2.size() of list1 with column i % list2.size() of list2, and createJoinObject flattens each
 * pair into one array. Adding never changes a JoinList; it returns a UnionList chaining the join
 * with the new items. Iteration walks list2 once for each list1 element, which needs both inner
 * iterators to be Resetable.
 */
package kd.bos.algo.olap.collection;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;

public class JoinList implements IInnerList{
	private IInnerList list1;
	private IInnerList list2;
	JoinList(IInnerList list1,IInnerList list2)
	{
		this.list1=list1;
		this.list2=list2;
	}
	public IInnerList getList1() {
		return list1;
	}
	public IInnerList getList2() {
		return list2;
	}
	 @Override
	public  IInnerList innerAdd(Object o) 
	{
		// The join itself stays unchanged; the new element lives in a one-element list chained
		// after it.
		return new UnionList(this,ArrayList.newOne(o));
	}
	
	 @Override
	public  IInnerList innerAddList(IInnerList list) 
	{
		if(list==this)
			throw new IllegalArgumentException("List can't addList itself.");
		return new UnionList(this,list);
	}
		
	@Override
	public  IInnerList innerAddFirst(Object o) 
	{
		return ArrayList.newOne(o).innerAddList(this);
	}
	@Override
	public IInnerList  innerAddArray(Object[] objects) 
	{
		IInnerList alist=new ArrayList();
		alist=alist.innerAddArray(objects);
		return new UnionList(this,alist);
	}

	@Override
	public Object get(int index) {
		rangeCheck(index);
		// Example: with list2.size() of 3, index 7 gives m = 2 and n = 1, which is the pair
		// (list1[2], list2[1]).
		int m=index/list2.size();
		int n=index%list2.size();
		return get(m,n);
	}
	public Object get(int x, int y) {
		Object o1=list1.get(x);
		Object o2=list2.get(y);
		return createJoinObject(o1,o2);
	}
/**
 * The widths of both sides, and whether results are Member arrays, are taken from the first pair
 * joined; later pairs are assumed to have the same widths.
 */
private int width1=-1,width2=-1;
boolean isMember=false;
	protected Object createJoinObject(Object o1, Object o2) {
		Object[] result=null;
		if(width1==-1)
		{
		if(o1 instanceof Object[])
		{
			Object[] os1=(Object[]) o1;
			width1=os1.length;
			isMember=os1[0] instanceof Member;
		}
		else
		{
			width1=1;
			isMember=o1 instanceof Member;
		}
		if(o2 instanceof Object[])
		{
			Object[] os2=(Object[]) o2;
			width2=os2.length;
		}
		else
		{
			width2=1;
		}
		}
		// Example: o1 = {a, b} and o2 = c give width1 2, width2 1 and the result {a, b, c}.
		if(isMember)
		{
			result=new Member[width1+width2];
		}
		else
		{
		result=new Object[width1+width2];
		}
		if(width1==1&&width2==1)
		{
			result[0]=o1;
			result[1]=o2;
		}
		else if(width1==1&&width2>1)
		{
			result[0]=o1;
			System.arraycopy(o2, 0, result, 1, width2);
		}
		else if(width1>1&&width2==1)
		{
			System.arraycopy(o1, 0, result, 0, width1);
			result[width1]=o2;
		}
		else{
		System.arraycopy(o1, 0, result, 0, width1);
		System.arraycopy(o2, 0, result, width1, width2);
		}
		return result;
	}
	@Override
	public  Iterator iterator() {
		return new Itr();
	}
	@Override
	public int size() {
		return list1.size()*list2.size();
		}
	private void rangeCheck(int index) {
		if (index < 0 || index >= this.size())
			throw new IndexOutOfBoundsException("Index: "+index+", Size: "+this.size());
	}
	
	
	/**
	 * Walks list2 in full for each element of list1 and rewinds the list2 iterator whenever it
	 * runs out; o1 holds the current list1 element.
	 */
	class Itr implements Iterator,Resetable
	{
		private Iterator itr1;
		private Iterator itr2; 
		boolean itr2Reseted=false;
		boolean  isEmpty=false;
		public Itr()
		{
			if(list1.isEmpty() || list2.isEmpty())
			{
				isEmpty=true;
				return;
			}
			itr1=list1.iterator();
			itr2=list2.iterator();
		}
		boolean passHasNext=false;
		private Object o1;
		@Override
		public boolean hasNext()
		{
			if(isEmpty)
			return false;
			
			passHasNext=true;
			
			if(itr2.hasNext())
			return true;
			
			// list2 is exhausted, so it is rewound and next is flagged to move on to the next
			// list1 element.
			if(itr1.hasNext())
			{
				((Resetable)itr2).reset();
				itr2Reseted=true;
				return true;
			}
			else 
				return false;
		}
		@Override
		public  Object next()
		{
			// next may be called without hasNext, so hasNext is run here, because it is what
			// rewinds list2 at the end of a row.
			if(!passHasNext)
			{
				if(!hasNext())
				throw new NoSuchElementException();
			}
			passHasNext=false;
			// A null o1 means this is the first element, so list1 has to advance once before any
			// pairing.
			if(o1==null)
			{ 
				o1=itr1.next();
			}
			else if (itr2Reseted)
			{
				o1=itr1.next();
				itr2Reseted=false;
			}
			Object o2=itr2.next();
			return createJoinObject(o1,o2);
		}
		@Override
		public void remove() {
			throw new UnsupportedOperationException();	
		}
		@Override
		public void reset()
		{
			((Resetable)itr1).reset();
			((Resetable)itr2).reset();
			o1=null;
			passHasNext=false;
		}

	}
	@Override
	public boolean isEmpty() {
		return size()==0;
	}
	@Override
	public IInnerList subList(int begin, int end) {
		// Equal bounds give the shared EMPTY list even when they are out of range, because this
		// check runs before the bounds check.
		if(begin==end)
		return EMPTY;
		if(begin>end)
		throw new IllegalArgumentException("Illegal Argument subList("+begin+","+end+")");
		
		if(begin<0 || end>size() )
		throw new IndexOutOfBoundsException("subList("+begin+","+end+")"+",size="+size());
		int len=end-begin;
		if(len<0)
		{
			ArrayList alist=new ArrayList();
			Object[] objects=new Object[len];
			for(int i=0;i<len;i++)
			{
				objects[i]=get(i+begin);
			}
			return alist.innerAddArray(objects);
		}
		// Bounds are turned into row coordinates (A, over list1) and column coordinates (B, over
		// list2). Example: list2.size() 4, begin 2 and end 13 give rows 0 to 3 with beginB 2 and
		// endB 1.
		int beginA=begin/list2.size();
		int beginB=begin%list2.size();
		int endA=end/list2.size();
		int endB=end%list2.size();
		int lenA=endA-beginA;
		
		// The whole range lies inside one row, including a range that ends exactly at the row end
		// (endB 0). Example: list2.size() 4, begin 5 and end 8 give row 1, columns 1 to 3.
		if(lenA==0||(lenA==1 && endB==0))
		{	
			IInnerList listOne=new ArrayList();
			Object objectA=list1.get(beginA);
			if(endB==0)
				endB=list2.size();
			for(int i=beginB;i<endB;i++)
			{
				Object objectB=list2.get(i);
				listOne=listOne.innerAdd(createJoinObject(objectA, objectB));
			}
			return listOne;
		}
		else
		{
			// The range starts and ends on row edges, so it is a join of the covered list1 rows
			// with all of list2.
			if(beginB==0 && endB==0)
			{
				IInnerList listA=list1.subList(beginA, beginA+lenA);
				return new JoinList(listA,list2);
			}
			else if(beginB==0)
			{
				// Full rows beginA to endA - 1, then columns 0 to endB - 1 of row endA.
				IInnerList listA=list1.subList(beginA, endA);
				JoinList listOne=new JoinList(listA,list2);
				Object objectA=list1.get(endA);
				IInnerList listTwo=new ArrayList();
				for(int i=0;i<endB;i++)
				{
					Object objectB=list2.get(i);
					listTwo=listTwo.innerAdd(createJoinObject(objectA, objectB));
				}
				return new UnionList(listOne,listTwo);
		}
			else if(endB==0)
				{
					Object objectA=list1.get(beginA);
					IInnerList listOne=new ArrayList();
					for(int i=beginB;i<list2.size();i++)
					{
						Object objectB=list2.get(i);
						listOne=listOne.innerAdd(createJoinObject(objectA, objectB));
					}
					IInnerList listA=list1.subList(beginA+1, endA);
					JoinList listTwo=new JoinList(listA,list2);
					return new UnionList(new IInnerList[]{listOne,listTwo});
			}
				else 
				{
					// Tail of row beginA, then the full middle rows, then the head of row endA;
					// begin 2 and end 13 with list2.size() 4 give 2 + 8 + 1 = 11 elements.
					Object objectA=list1.get(beginA);
					IInnerList listOne=new ArrayList();
					for(int i=beginB;i<list2.size();i++)
					{
						Object objectB=list2.get(i);
						listOne=listOne.innerAdd(createJoinObject(objectA, objectB));
					}
					IInnerList listA=list1.subList(beginA+1, endA);
					JoinList listTwo=new JoinList(listA,list2);
					
					objectA=list1.get(endA);
					IInnerList listThree=new ArrayList();
					for(int i=0;i<endB;i++)
					{
						Object objectB=list2.get(i);
						listThree=listThree.innerAdd(createJoinObject(objectA, objectB));
					}
					if(listTwo.isEmpty())
				return new UnionList(new IInnerList[]{listOne,listThree});
				else
					return new UnionList(new IInnerList[]{listOne,listTwo,listThree});
				}
		}
	}
	@Override
	public boolean contains(Object o) {
		if(isEmpty())
		return false;
		if(!(o instanceof Object[]))
		return false;
		
		// The split point comes from the widths of each side's first element, as in
		// createJoinObject.
		Object o1=list1.getFirst();
		Object o2=list2.getFirst();
		int len1=1;
		int len2=1;
		if(o1 instanceof Object[])
		{
			len1=((Object[])o1).length;
		}
		if(o2 instanceof Object[])
		{
			len2=((Object[])o2).length;
		}
		Object[] two=decomposite((Object[])o,len1,len2);
		return list1.contains(two[0]) && list2.contains(two[1]);
	}
	/**
	 * Splits a flattened element into its first len1 items and its next len2 items, using Member
	 * arrays when the first item is a Member.
	 */
	private Object[] decomposite(Object[] objects, int len1, int len2) {
		Object[] one=null;
		boolean isMember=objects[0] instanceof Member;
		if(isMember)
		one=new Member[len1];
		else
			one=new Object[len1];
		System.arraycopy(objects, 0, one, 0, len1);
		
		Object[] two=null;
		if(isMember)
		two=new Member[len2];
		else
		two=new Object[len2];
		System.arraycopy(objects, len1, two, 0,len2);
		
		return new Object[]{one,two};
	}
	@Override
	public Object[] toArray(Object[] a) {
		 // A new array of a's component type with exactly size() slots is always made; a itself
		 // only supplies the type.
		 a = (Object[])Array.newInstance(a.getClass().getComponentType(),size());
		 
			int index=0;
			for(final Iterator iter=iterator();iter.hasNext();)
			{
				a[index++]=iter.next();
			}
		 
		 return a;
	}
	@Override
	public Object[] toArray() {
		 Object[] a =new Object[size()] ;
		 
			int index=0;
			for(final Iterator iter=iterator();iter.hasNext();)
			{
				a[index++]=iter.next();
			}
		 
		 return a;
	}
	@Override
	public Object getFirst() {
		return createJoinObject(list1.getFirst(),list2.getFirst());
	}
	@Override
	public Object getLast() {
		return createJoinObject(list1.getLast(),list2.getLast());
	}
	@Override
	public boolean isSorted() {
		return list1.isSorted() && list2.isSorted();
	}
	@Override
	public IInnerList sort(ObjectComparator comparator) throws OlapException {
		return new ListSortUtil(this).sort(comparator);
	}
	@Override
	public int realSize()
	{
		// Counts stored elements, which for a join is the sum of both sides rather than the size()
		// product.
		return list1.realSize()+list2.realSize();
	}
	@Override
	public IInnerList trimEmpty() {
		list1=list1.trimEmpty();
		list2=list2.trimEmpty();
		return this;
	}
}
