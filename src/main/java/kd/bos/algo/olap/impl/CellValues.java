/*
 * Stores cells keyed by CellKey. Putting an equal key again replaces the cell, get returns null
 * for an absent key, and cellIterator walks the cells in no set order.
 */
package kd.bos.algo.olap.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import kd.bos.algo.olap.Cell;

public class CellValues implements Serializable {
	private static final long serialVersionUID = -5232613152003990676L;
	HashMap<CellKey, Cell> values = new HashMap<CellKey, Cell>();
	public void put(CellKey key,Cell value){
		this.values.put(key, value);
	}
	
	public Object get(CellKey key){
		return this.values.get(key);
	}
	
	public void clear(){
		this.values.clear();
	}
	public Iterator<Cell> cellIterator(){
		return this.values.values().iterator();
	}
}
