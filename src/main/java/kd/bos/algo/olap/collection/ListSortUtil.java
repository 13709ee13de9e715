/*
 * Sorts a list into a new list. Up to ARRAY_BLOCK_SIZE elements are sorted in one array. Larger
 * lists are cut into blocks of that size, each block is sorted on its own, and the blocks are
 * merged by tracking the smallest and second smallest block heads. The output fills per-block
 * array lists that are chained into one UnionList marked sorted. The sentinel maxObject marks an
 * exhausted block and ranks above every value.
 */
package kd.bos.algo.olap.collection;

import java.util.HashMap;
import java.util.Iterator;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.ObjectComparator;
import kd.bos.algo.olap.util.Sort;
import kd.bos.algo.olap.util.Util;

public class ListSortUtil {
	final IInnerList list;
	ListSortUtil(IInnerList list)
	{
		this.list=list;
	}
	public IInnerList sort(final ObjectComparator comparator) 
			throws OlapException
	{
		int block=IListFactory.ARRAY_BLOCK_SIZE;
		
		int size=list.size();
		// a single block is sorted directly; the block merge below needs at least two blocks
		if(size<=block)
		{
			Object[] data=list.toArray();
			Sort.sort(data, comparator);
			ArrayList alist=new ArrayList(size);
			return alist.innerAddArray(data);
		}
		// Example: 25000 elements give count 3 and remainder 5000, so the blocks hold 10000, 10000
		// and 5000 elements.
		int count=size/block;
		int remainder=size%block;
		if(remainder>0)
			count++;
		SortArrayHolder[] sahs= new SortArrayHolder[count];
		Iterator iter=list.iterator();
		for(int i=0;i<count-1;i++)
		{
			Object[] data=new Object[block];
			for(int j=0;j<block;j++)
			{
				data[j]=iter.next();
			}
			sahs[i]=new SortArrayHolder(data, comparator);
		}
		if(remainder>0)
		{
			Object[] data=new Object[remainder];
			for(int j=0;j<remainder;j++)
			{
				data[j]=iter.next();
			}
			sahs[count-1]=new SortArrayHolder(data, comparator);
		}
		else
		{
			Object[] data=new Object[block];
			for(int j=0;j<block;j++)
			{
				data[j]=iter.next();
			}
			sahs[count-1]=new SortArrayHolder(data, comparator);
		}
		Object[] objects=new Object[count];
		
		SortResultHolder srh=new SortResultHolder(size,block,count,remainder);
		
		final ObjectHolder[] tempHolder= new ObjectHolder[count];
		HashMap map=new HashMap();
		
		// objects holds the current head of each block; ObjectHolder keys the map by identity, so
		// equal heads from different blocks still map back to their own block index.
		for(int i=0;i<count;i++)
		{
			objects[i]=sahs[i].get();
			tempHolder[i]=new ObjectHolder(objects[i]);
			map.put(tempHolder[i], i);
		}
		Sort.sort(tempHolder, new ObjectComparator(){
			public int compare(Object a, Object b) throws OlapException {
				a=((ObjectHolder)a).o;
				b=((ObjectHolder)b).o;
				return comparator.compare(a, b);
			}});
		Object min=tempHolder[0].o;
		Object second_min=tempHolder[1].o;
		//二次对比优化比较次数用
		int minIndex=(Integer) map.get(tempHolder[0]);
		int secondIndex=(Integer) map.get(tempHolder[1]);
		
		boolean[] end=new boolean[count];
		while(true)
		{
				boolean changed=false;
				// Any head that compares below min becomes the new min, which pushes the old min
				// to second place.
				for(int i=0;i<count;i++)
				{
					if(i==minIndex)
					{
						continue;
					}
					else 
					if(compare(min, objects[i],comparator)>0)
					{
						second_min=min;
						secondIndex=minIndex;
						min=objects[i];
						minIndex=i;
						changed=true;
					}
				}
				if(!changed)
				{
					// When min did not change, second_min is checked again against all other
					// heads, because the swap at the loop end can leave it too large.
					for(int i=0;i<count;i++)
					{
						if(i==minIndex||i==secondIndex)
						{
							continue;
						}
						else 
						if(compare(second_min, objects[i],comparator)>0)
						{
							second_min=objects[i];
							secondIndex=i;
						}
					}
				}
				srh.add(min);
			// Every element of the min block below second_min is output; the first element at or
			// above it comes back last and becomes the block's new head.
			Object[] seg=sahs[minIndex].getUntil(second_min);
			for(int i=0;i<seg.length-1;i++)
			{
				srh.add(seg[i]);
			}
			objects[minIndex]=seg[seg.length-1];
			// A maxObject head means this block is used up; the result is returned once every
			// block is used up.
			if(objects[minIndex]== maxObject)
			{
				end[minIndex]=true;
				if(allend(end))
					return srh.getResult();
			}

			// The old second becomes the next min, and the refilled head becomes the candidate
			// second.
			min=second_min;
			second_min=objects[minIndex];
			int x=minIndex;
			minIndex=secondIndex;
			secondIndex=x;
			
		}
	}
	private boolean allend(boolean[] end) {
		for(int i=0;i<end.length;i++)
		{
			if(!end[i])
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * maxObject on the left ranks highest, even against itself; null then ranks lowest, and only
	 * after that is the comparator used.
	 */
	private int compare(Object a, Object b,
			final ObjectComparator comparator) throws OlapException {
		if(a==maxObject)
			return 1;
		if(a==null)
			return -1;
		if(b==maxObject)
			return -1;
		if(b==null)
			return 1;
		return comparator.compare(a,b);
	}
private Object maxObject=new Object();
	private class SortArrayHolder
	{
		Object[] data;
		int size;
		ObjectComparator comparator;
		SortArrayHolder(Object[] data,ObjectComparator comparator) throws OlapException
		{
			this.data=data;
			size=data.length;
			this.comparator=comparator;
			sort();
		}
		void sort() throws OlapException
		{
			Sort.sort(data, comparator);
		}
	int index=0;
	/**
	 * Returns the next element, or maxObject once the block is used up.
	 */
	Object get()
	{
		if(index==size)
			return maxObject;
		return data[index++];
	}
	Object[] getUntil(Object min) throws OlapException
	{
		ArrayList list=new ArrayList();
		
		for(;;)
		{
			Object o=get();
		int c=ListSortUtil.this.compare(o, min,comparator);
		if(c>=0)
		{
			list.innerAdd(o);
			break;
		}
		list.innerAdd(o);
		}
		return list.toArray();
		
	}

	}
	private static class ObjectHolder
	{
		Object o;
		ObjectHolder(Object o)
		{
			this.o=o;
		}
	}
	private static class SortResultHolder
	{
		int size ;
		int block ;
		private ArrayList[] lists;
		int current;
		SortResultHolder(int size, int block, int rowCount, int remainder)
		{
			this.size=size;
			this.block=block;
			lists=new ArrayList[rowCount];
			for(int i=0;i<rowCount-1;i++)
			{
				lists[i]=new ArrayList(block);
			}
			lists[rowCount-1]=new ArrayList(remainder);
		}
		int row;
		/**
		 * Fills lists one at a time and moves to the next list after every block elements.
		 */
		void add(Object o)
		{
			
			lists[row].innerAdd(o);
			 current++;
			 if(current % block==0)
			 {
				 row++;
			 }
		}
		IInnerList getResult()
		{
			UnionList unionList= new UnionList(lists);
			unionList.sorted=true;
			Util.assertTrue(size==unionList.size());
			return unionList;
		}
	}
}
