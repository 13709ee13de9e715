/*
 * Runs an MDX query once, in the constructor, and keeps only the non-null cells, keyed by axis
 * ordinals, for later iteration. The constructor turns the optional per-axis filter tables of
 * names into member tuples. It then evaluates the slicer and each axis to a position list, and
 * calls executeBody. executeBody drives the recursive executeStripe over two axes: the outer level
 * picks a row tuple, and the inner level evaluates each cell under the slicer context. Which query
 * axis is outer is chosen through getAxisIndex from a flag set in the constructor. The shared
 * cursor point and axisPositionList are rewritten during that walk, so it must run after every
 * axis is evaluated.
 */
package kd.bos.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IList;
import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.QueryAxis;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.Scope;
import kd.bos.algo.olap.util.Util;

import org.apache.log4j.Logger;

public class MdxResultSimpleImpl extends MdxResultBase 
{
	private static final Logger logger = Logger.getLogger(MdxResultSimpleImpl.class);

    /**
     * Non-null cells stored during the walk; each key is a copy of point taken when the cell is
     * stored.
     */
    private final CellValues cellValues;
    /**
     * Cursor holding one ordinal per query axis, overwritten in place by executeStripe; only
     * copies of it are stored as keys.
     */
    private transient CellKey point;
    /**
     * Positions per query axis; executeStripe replaces each entry with the tuples it kept, and the
     * constructor drops the map once the body has run.
     */
    private transient HashMap<QueryAxis, IList> axisPositionList;
    /**
     * When true, getAxisIndex swaps axes 0 and 1, so query axis 0 drives the outer loop of
     * executeStripe.
     */
    private boolean x = false;

	private ConnectionImpl cn;

    /**
     * filters holds one table per query axis: row 0 lists dimension names, and each later row
     * lists the member names of one tuple in the same field order; stats collects timing and size
     * messages.
     */
    public MdxResultSimpleImpl(MdxQuery query, List<String[]>[] filters, Stats stats) throws OlapException
    {
        super(query, new AxisImpl[query.getAxes().length]);
        // One ordinal slot per query axis, all starting at 0.
        point = new CellKey(new int[query.getAxes().length]);

        CubeImpl cube = (CubeImpl) query.getCube();
        
        this.cn = (ConnectionImpl) query.getConnection();

        CellReader cellReader = new CellReaderImpl(cn.database.getCubeDataReader(cube));

        EvaluatorImpl evaluator = new EvaluatorImpl(query, cube, cellReader);

        this.cellValues = new CellValues();

        axisPositionList = new HashMap<QueryAxis, IList>();

        boolean allNonEmpty = false;
        
        // Members that need cell-level calculation; the non-empty checks keep tuples holding them
        // even when those members have no data.
        Set cellCalculatedMemberSet = query.getCellCalculationMemberSet(evaluator.push());
        
        // Axis 0 non-empty with axis 1 plain makes axis 0 the outer loop; when both are non-empty,
        // the choice waits until their sizes are known.
        if ((query.getAxes()[0].isNonEmpty()) && (!query.getAxes()[1].isNonEmpty()))
        {
            x = true;
        }
        else if((query.getAxes()[0].isNonEmpty()) && (query.getAxes()[1].isNonEmpty()))
        {
        	allNonEmpty = true;
        }
                
        List<Member[]>[] memFilters = null;
        
        if(filters != null && filters.length > 0)
        {
        	Member member = null;
        	// Name lookup per dimension, from dimension name to member name to member, filled from
        	// every member each dimension iterates.
        	Map<String, Map<String, Member>> dimMemberMap = new HashMap<String, Map<String, Member>>();
        	Map<String, Member> memberMap = null;
        	
        	int dimCount = cube.getDimensions().length;
        	
        	for(int x = 0 ; x < dimCount ; x++)
        	{
        		DimensionImpl dim = (DimensionImpl)cube.getDimensions()[x];
        		
        		if(dimMemberMap.containsKey(dim.getName()))
        		{
        			memberMap = dimMemberMap.get(dim.getName());
        		}
        		else
        		{
        			memberMap = new HashMap<String, Member>();
        			
        			dimMemberMap.put(dim.getName(), memberMap);
        		}
        		
        		Iterator<Member> iter = dim.memberIterator();
        		
        		while(iter.hasNext())
        		{
        			member = iter.next();
        			
        			memberMap.put(member.getName(), member);
        		}
        	}
        	
        	memFilters = new ArrayList[filters.length];
        	
        	List<String[]> filter = null;
        	List<Member[]> memberFilter = null;
        	Member[] rowMembers = null;
        	
        	String[] numbers = null;
        	String[] fields = null;
        	
        	int filterSize = 0;
        	int fieldCount = 0;
        	
        	int filterCount = filters.length;
        	
        	for(int x = 0 ; x < filterCount ; x++)
        	{
        		filter = filters[x];
        		
        		// Tables with fewer than two rows leave that axis's entry null, so the axis walks
        		// its own evaluated positions.
        		if(filter != null && filter.size() > 1)
        		{
        			memberFilter = new ArrayList<Member[]>();
        			
        			fields = filter.get(0);
        			
        			filterSize = filter.size();
        			
        			// Example: fields {Dept, Prod} and row {D1, P9} give the tuple {member D1 of
        			// Dept, member P9 of Prod}; if P9 is not found, the row is logged and dropped
        			// whole.
        			for(int y = 1 ; y < filterSize ; y++)
        			{
        				numbers = filter.get(y);
        				
        				if(numbers != null)
        				{
        					rowMembers = new Member[numbers.length];
        					
        					fieldCount = fields.length;
        					
        					for(int z = 0 ; z < fieldCount ; z++)
        					{
        						memberMap = dimMemberMap.get(fields[z]);
        						
        						// A field naming no dimension leaves its slot null rather than
        						// dropping the row.
        						if(memberMap != null)
        						{
        							rowMembers[z] = memberMap.get(numbers[z]);
        							
        							if(rowMembers[z] == null)
        							{
        								logger.error("filter field -> " + fields[z] + " Number -> " + numbers[z] + " not find.");
        								
        								rowMembers = null;
        								
        								break;
        							}
        						}
        					}
        					
        					if(rowMembers != null)
        					{
        						memberFilter.add(rowMembers);
        					}
        				}
        			}
        			
        			memFilters[x] = memberFilter;
        		}
        	}
        }

        try
        {
            Calc slicerCalc = query.getSlicerCalc();

            if(slicerCalc != null)
            {
            	// The slicer is optimized with no non-empty or hierarchize requirement before it
            	// is evaluated.
            	Scope scope = new Scope(slicerCalc, false, Scope.NeedHierarchize.No);

            	slicerCalc = slicerCalc.optimize(scope, evaluator);            	
            }
            
            query.setSlicerCalc(slicerCalc);

            IList slicerPositions = executeSliceAxis(evaluator.push(), slicerCalc);

            // Only the first slicer position is used; it becomes both the evaluation context and
            // the slicer member for every later evaluation.
            Member[] slicerPosition = (Member[]) slicerPositions.get(0);

            evaluator.setContext(slicerPosition);
            evaluator.setSlicerMember(slicerPosition);

            Calc calc = null;

            for (int i = 0; i < axes.length; i++) {
                QueryAxis axis = query.getAxes()[i];

                calc = query.getAxisCalcs()[i];
                
                if(calc != null)
                {
                	// Each axis calc is optimized with that axis's non-empty flag and written back
                	// into the query's calc array.
                	Scope scope = new Scope(calc, axis.isNonEmpty(), Scope.NeedHierarchize.Unknow);
                	
                	calc = calc.optimize(scope, evaluator);
                }
                
                query.getAxisCalcs()[i] = calc;

                IList list = executeAxis(cellReader, evaluator.push(), axis, calc);

                axisPositionList.put(axis, list);

                // Each axis is evaluated on a pushed evaluator, and the expression cache is
                // cleared with false after it; the finally block clears it with true.
                evaluator.clearExpResultCache(false);
            }
            
            if(allNonEmpty)
            {
                QueryAxis axis = query.getAxes()[0];
                
                IList list0 = axisPositionList.get(axis);
                
                axis = query.getAxes()[1];
                
                IList list1 = axisPositionList.get(axis);
                
                // Example: 2000 and 1600 positions throw; 2000 and 1000 pass, and since 2000 >
                // 1000, axis 0 becomes the outer loop.
                if(list0.size() > 1500 && list1.size() > 1500)
                {
                	throw new OlapException("Too much query axis,two query axis exceed 1500 positions,please reduce one query axis range.");
                }
                
                if(list0.size() > list1.size())
                {
                	x = true;
                }
            }
            
            long t1 = System.currentTimeMillis();

            // Must follow the axis loop, since executeStripe reads each axis's positions from
            // axisPositionList.
            executeBody(cellReader, evaluator, query, cellCalculatedMemberSet, memFilters);
            
            println("MdxResultImpl.executeBody:" + (System.currentTimeMillis() - t1) + " ms.");
            println("MdxQuery.useTime:" + query.useTime + " ms.");
            println("CellValues size: " + cellValues.values.size());
            
            stats.appendMessage("MdxQuery.useTime:" + query.useTime + " ms.");
            stats.appendMessage("CellValues size: " + cellValues.values.size());
            
            cn.database.printStatistics(stats);            
            
            // The position map is released after the walk; results are read through cellValues
            // only.
            axisPositionList = null;
        } finally {
            // Runs even when evaluation throws.
            evaluator.clearExpResultCache(true);
        }
    }
    
    private void println(String message)
    {
    	logger.info(message);
    }

    /**
     * Normalizes one axis position to a tuple: null stays null, and a single member becomes a
     * one-element array. An Object[] is copied element by element, throwing ArrayStoreException on
     * a non-member; any other type throws ClassCastException.
     */
    private Member[] toMemberArray(Object o) {
        if (o == null) {
            return null;
        } else if (o instanceof Member[]) {
            return (Member[]) o;
        } else if (o instanceof Member) {
            return new Member[] { (Member) o };
        } else if (o instanceof Object[]) {
            Object[] os = (Object[]) o;
            Member[] ms = new Member[os.length];
            System.arraycopy(os, 0, ms, 0, os.length);
            return ms;
        } else {
            throw new ClassCastException();
        }
    }

    private boolean isEmpty(int[] pos, int offset, int fixedAxis) {
        int axisCount = getAxes().length;
        pos[fixedAxis] = offset;
        return isEmptyRecurse(pos, fixedAxis, axisCount - 1);
    }

    private boolean isEmptyRecurse(int[] pos, int fixedAxis, int axis) {
        if (axis < 0) {
            Object value = cellValues.get(new CellKey(pos));
            return value == null;
        }
        if (axis == fixedAxis) {
            return isEmptyRecurse(pos, fixedAxis, axis - 1);
        }
        IList positions = axisPositionList.get(query.getAxes()[axis]);
        int count = positions.size();
        for (int i = 0; i < count; i++) {
            pos[axis] = i;
            if (!isEmptyRecurse(pos, fixedAxis, axis - 1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a stripe level to a query axis: with the flag off, index is returned unchanged; with it
     * on, 0 and 1 swap, e.g. (1 + 1) % 2 = 0, so level 1 reads query axis 0.
     */
    private int getAxisIndex(int index)
    {
        return x ? (index + 1) % 2 : index;
    }

    private QueryAxis getAxis(int index) {
        return query.getAxes()[getAxisIndex(index)];
    }

    /**
     * Evaluates one axis calc with the axis's non-empty and non-fact-empty flags set on the
     * evaluator, then resets both to false so they do not carry into later evaluations; a null
     * result becomes an empty list.
     */
    private IList executeAxis(CellReader cellReader, Evaluator evaluator, QueryAxis axis, Calc calc) throws OlapException
    {
        boolean nonEmpty = axis.isNonEmpty();

        evaluator.setNonEmpty(nonEmpty);
        
        boolean nonFactEmpty = axis.isNonFactEmpty();
        
        evaluator.setNonFactEmpty(nonFactEmpty);
        
        Object value = calc.evaluate(evaluator);
        
        evaluator.setNonEmpty(false);
        evaluator.setNonFactEmpty(false);
        
        if (value == null) {
            value = query.getListFactory().createArrayList();
        }
        return (IList) value;
    }
    
    /**
     * Reduces the slicer to one tuple inside a one-element position list: no calc gives an empty
     * tuple, a lone Member or Member[] is wrapped, and only the first element of a list result is
     * kept.
     */
    private IList executeSliceAxis(Evaluator evaluator, Calc calc) throws OlapException {
        IList positions = query.getListFactory().createArrayList();

        if (calc == null) {
            Member[] members = new Member[0];
            positions.add(members);
        } else {
            Object value = calc.evaluate(evaluator);
            if (value instanceof Member || value instanceof Member[]) {
                IList list = query.getListFactory().createArrayList();
                list.add(value);
                value = list;
            }

            IList list = (IList)value;
            Object o = list.getFirst();
            IList members = query.getListFactory().createArrayList();
            if (o != null) {
                if (o instanceof Object[]) {
                    Object[] tuple = (Object[]) o;

                    // Groups tuple members by hierarchy; if a hierarchy appears twice, the sizes
                    // differ and the loop below reaches a group of two or more, which throws.
                    HashMap map = new HashMap(3);
                    for (int j = 0; j < tuple.length; j++) {
                        if (tuple[j] != null) {
                            Member tupleMember = (Member) tuple[j];

                            members.add(tupleMember);
                            o = map.get(tupleMember.getHierarchy());

                            if (o != null) {
                                ((IList)o).add(tupleMember);
                            } else {
                                IList tupleList = query.getListFactory().createArrayList();
                                tupleList.add(tupleMember);
                                map.put(tupleMember.getHierarchy(), tupleList);
                            }
                        }
                    }

                    if (map.size() != members.size()) {
                        Iterator entrys = map.entrySet().iterator();
                        while (entrys.hasNext()) {
                            Map.Entry entry = (Map.Entry)entrys.next();
                            IList memberList = (IList)entry.getValue();
                            if (memberList.size() != 1) {
                                throw new OlapException("Slice only support one tuple.");
                            }

                            members.add(memberList.get(0));
                        }
                    }
                } else
                    members.add(o);
            }

            positions.add((Member[]) members.toArray(new Member[0]));
        }

        return positions;
    }
    
    /**
     * Clears earlier cells, then starts the walk at level 1 (the outer axis) on a pushed
     * evaluator.
     */
    private void executeBody(CellReader cellReader, EvaluatorImpl evaluator, MdxQuery query, Set cellCalculatedMemberSet, List<Member[]>[] filters) throws OlapException {
        this.cellValues.clear();
        executeStripe(1, (EvaluatorImpl)evaluator.push(), cellCalculatedMemberSet, filters);

        evaluator.clearExpResultCache(false);
    }

    /**
     * Result of one stripe level: cell is set only at the leaf level for a usable value, and
     * allNull, set by the inner axis level, tells the outer level whether its row stored any
     * counting cell.
     */
    private static class StripeResult {
        CellImpl cell;
        boolean allNull;

        public StripeResult(CellImpl cell, boolean allNull) {
            this.cell = cell;
            this.allNull = allNull;
        }
    }

    /**
     * Walks stripe levels from 1 down: level 1 iterates outer-axis tuples, level 0 inner-axis
     * tuples, and level -1 evaluates the current cell. Each level takes tuples from the axis
     * filter if one was built, else from the axis positions. It skips tuples judged empty on a
     * non-empty axis, sets each remaining tuple as context and recurses. The tuples kept at each
     * level replace that axis's entry in axisPositionList.
     */
    private StripeResult executeStripe(int axis, EvaluatorImpl evaluator, Set cellCalculatedMemberSet, List<Member[]>[] filters)
            throws OlapException {
        if (axis < 0) {
            Member[] context = null;
            Member contextMeasure = evaluator.getCurrentMeasure();
            Object o = null;
            try
            {
                // Cloned so the cell keeps its own copy of the members it was computed under.
                context = evaluator.getCurrentMembers().clone();

                o = evaluator.evaluateCurrent();
            } catch (OlapException e) {
                throw e;
            }
            // Null, Util.nullValue and exception results store no cell.
            if ((o != null) && (o != Util.nullValue) && (!(o instanceof Exception))) {
                return new StripeResult(new CellImpl(context, contextMeasure, o, CellImpl.getFormatter(contextMeasure)), false);
            }
            return new StripeResult(null, false);
        }
        QueryAxis queryAxis = getAxis(axis);
        boolean nonempty = queryAxis.isNonEmpty();
        IList positions = this.axisPositionList.get(queryAxis);
        IList positions2 = query.getListFactory().createArrayList();
        int i = 0;
        boolean allNull = true;
        
        int axisIndex = getAxisIndex(axis);
        
        List<Member[]> filter = null; 
        
        // Filters are indexed by query axis, so the level is mapped first; a missing or short
        // filter array falls back to the axis positions.
        if(filters != null && filters.length > axisIndex)
        {
        	filter = filters[axisIndex];
        }
        
        if(filter != null)
        {
        	int filterSize = filter.size();
            
            for(int x = 0 ; x < filterSize ; x++)
            {
            	Member[] members = filter.get(x);
            	
            	if (nonempty) 
            	{
    				// A tuple is empty when some member has no data, may not need calculation and
    				// is not cell-calculated; such tuples are skipped without taking an ordinal.
    				boolean empty = false;
    				
    				for(int j=0;j<members.length;j++)
    				{
    					// A slot left null by a field naming no dimension does not empty the tuple.
    					if(members[j] != null && !members[j].hasData() && !members[j].maybeNeedCalc() 
        								&& !cellCalculatedMemberSet.contains(members[j]))
    					{
    						empty = true;
    						
    						break;
    					}
    				}
    				
    				if(empty)
    				{
    					continue;
    				}
    			}

                evaluator.setContext(members);
                StripeResult sr = executeStripe(axis - 1, evaluator, cellCalculatedMemberSet, filters);
                // The outer ordinal advances only after the inner walk, because the inner cells
                // were already stored under the current outer ordinal. Example: rows A kept, B
                // dropped, C kept store their cells at 0, then 1 (removed), then 1 again, leaving
                // the next ordinal at 2.
                if (axis == 1) {
                    if ((!sr.allNull) || (!nonempty)) {
                        this.point.ordinals[getAxisIndex(axis)] = (++i);

                        positions2.add(members);
                    } else {
                        removeRowCells();
                    }
                } else {
                    // On the inner level, the other axis's non-fact-empty flag decides whether a
                    // cell counts toward keeping the row.
                    boolean nonfactempty = false;

                    if (axis == 0)
                        nonfactempty = getAxis(1).isNonFactEmpty();
                    else {
                        nonfactempty = getAxis(0).isNonFactEmpty();
                    }

                    // Inner ordinals run 0, 1, 2 over kept tuples; the key is copied because point
                    // keeps changing.
                    this.point.ordinals[getAxisIndex(axis)] = (i++);
                    if (sr.cell != null) {
                        CellKey key = this.point.copy();
                        this.cellValues.put(key, sr.cell);

                        if (allNull) {
                            // Under non-fact-empty, a cell whose last context member is calculated
                            // does not mark the row as having data.
                            if (nonfactempty) {
                                Member[] ms = sr.cell.getMemberContext();
                                Member measureMember = ms[(ms.length - 1)];
                                if (!measureMember.isCalculated())
                                    allNull = false;
                            }
                            else {
                                allNull = false;
                            }
                        }
                    }

                    positions2.add(members);
                }
            }
        }
        else
        {
        	// Same per-tuple steps as the filter branch, but over the axis's evaluated positions.
        	Iterator iter = positions.iterator();
            
            while (iter.hasNext()) {
                Object o = iter.next();
                Member[] members = toMemberArray(o);
                if (nonempty) {
    				boolean empty = false;
    				
    				for(int j=0;j<members.length;j++)
    				{
    					if(!members[j].hasData() && !members[j].maybeNeedCalc() 
        								&& !cellCalculatedMemberSet.contains(members[j]))
    					{
    						empty = true;
    						
    						break;
    					}
    				}
    				
    				if(empty)
    				{
    					continue;
    				}
                } 

                evaluator.setContext(members);
                StripeResult sr = executeStripe(axis - 1, evaluator, cellCalculatedMemberSet, filters);
                if (axis == 1) {
                    if ((!sr.allNull) || (!nonempty)) {
                        this.point.ordinals[getAxisIndex(axis)] = (++i);

                        positions2.add(members);
                    } else {
                        removeRowCells();
                    }
                } else {
                    boolean nonfactempty = false;
                    
                    if (axis == 0)
                        nonfactempty = getAxis(1).isNonFactEmpty();
                    else {
                        nonfactempty = getAxis(0).isNonFactEmpty();
                    }

                    this.point.ordinals[getAxisIndex(axis)] = (i++);
                    if (sr.cell != null) {
                        CellKey key = this.point.copy();
                        this.cellValues.put(key, sr.cell);

                        if (allNull) {
                            if (nonfactempty) {
                                Member[] ms = sr.cell.getMemberContext();
                                Member measureMember = ms[(ms.length - 1)];
                                if (!measureMember.isCalculated())
                                    allNull = false;
                            }
                            else {
                                allNull = false;
                            }
                        }
                    }

                    positions2.add(members);
                }
            }
        }

        // Replaced after each pass, so for the inner axis it holds the tuples kept in the latest
        // row, which removeRowCells relies on.
        this.axisPositionList.put(queryAxis, positions2);

        // allNull is read only by level 1; it stays true for an inner row that stored no counting
        // cell.
        return new StripeResult(null, allNull);
    }

    /**
     * Removes the cells that a dropped outer row stored, as the next kept row reuses its ordinal.
     */
    private void removeRowCells() {
        // The ordinals are cloned so the cursor keeps the dropped row's outer ordinal for reuse;
        // every inner ordinal of the latest inner list is tried.
        int[] ordinals = this.point.ordinals.clone();
        IList inner = this.axisPositionList.get(getAxis(0));
        for (int k = 0; k < inner.size(); k++) {
            ordinals[getAxisIndex(0)] = k;
            this.cellValues.values.remove(new CellKey(ordinals));
        }
    }

    @Override
    public Cell getCell(int[] pos) {
        // Random access is not offered; cells are read only through getCellIterator.
        throw new OlapException("Not supported now, please use getCellIterator().");
    }

    @Override
    public String toString() {
        // Lists each stored cell on its own line after a "Cells:" header.
        StringBuilder str = new StringBuilder("Cells:");

        Iterator<Cell> iter = this.cellValues.cellIterator();

        while (iter.hasNext()) {
            Cell cell = iter.next();

            str.append("\r\n");
            str.append(cell.toString());
        }

        return str.toString();
    }

	@Override
	public Iterator<Cell> getCellIterator() 
	{
		return cellValues.cellIterator();
	}
}
