/*
 * Runs an MDX query inside its constructor and keeps the evaluated cells for later lookup. The
 * slicer is evaluated first and fixed as the evaluator context. Each axis expression is then
 * optimized and evaluated into a position list held in axisPositionList. executeBody walks the two
 * axes through the recursive executeStripe, storing non-null cells in cellValues under query-axis
 * ordinals and dropping empty outer rows; when both axes are NON EMPTY, the inner axis is
 * compacted afterwards through isEmpty. The position lists then become AxisImpl objects, and
 * getCell maps displayed coordinates back to stored ordinals through axis0PositionMap.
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

public class MdxResultImpl extends MdxResultBase {

	private static final Logger logger = Logger.getLogger(MdxResultImpl.class);

	/**
	 * This query's result cells
	 */
	private final CellValues cellValues;

	/**
	 * Coordinates of the cell currently being evaluated; in executeStripe each
	 * axis writes its current ordinal into it.
	 */
	private transient CellKey point;
	/**
	 * Position lists per query axis, with the slicer stored under the null key. executeStripe
	 * replaces each entry with the tuples it kept, and the constructor sets the map to null once
	 * the axes are built, so isEmpty and removeRowCells work only during construction.
	 */
	private transient HashMap<QueryAxis, IList> axisPositionList;

	/**
	 * When true, getAxisIndex swaps indexes 0 and 1 so that executeStripe's outer loop runs over
	 * query axis 0. It is set when only axis 0 is NON EMPTY, or when both are and axis 0 has more
	 * positions than axis 1.
	 */
	private boolean x = false;
	
	/**
	 * Built only when both axes are NON EMPTY. It maps each displayed index of the inner axis to
	 * the ordinal its cells were stored under; with inner positions 0..4 where only 1 and 3 hold
	 * data, it holds {0=1, 1=3}.
	 */
	private HashMap axis0PositionMap;
	
	private ConnectionImpl cn;

	/**
	 * Creates a query result.
	 * 
	 * @param query
	 *            the query which created this result.
	 */
	public MdxResultImpl(MdxQuery query, List<String[]>[] filters, Stats stats) throws OlapException {
		super(query, new AxisImpl[query.getAxes().length]);
		point = new CellKey(new int[query.getAxes().length]);
		CubeImpl cube = (CubeImpl) query.getCube();
		cn = (ConnectionImpl)query.getConnection();
		CellReader cellReader = new CellReaderImpl(cn.database.getCubeDataReader(cube));
		EvaluatorImpl evaluator = new EvaluatorImpl(query, cube, cellReader);
		this.cellValues = new CellValues();
		axisPositionList = new HashMap<QueryAxis, IList>();
		boolean allNonEmpty = false;
		// Collected before execution so that executeStripe can keep a tuple whose members have no
		// data but are targets of cell calculations.
		Set cellCalculatedMemberSet = query.getCellCalculationMemberSet(evaluator.push());

		QueryAxis[] queryAxes = query.getAxes();
		
		// Reads queryAxes[1], so the query needs at least two axes here. When only axis 0 is NON
		// EMPTY, axis 0 moves to the outer stripe loop, where empty rows are dropped.
		if(queryAxes[0].isNonEmpty() && !queryAxes[1].isNonEmpty()) {
			x = true;
		}else if(queryAxes[0].isNonEmpty() && queryAxes[1].isNonEmpty()) {
			allNonEmpty = true;
		}
		
		// Each filters[k] applies to query axis k. Its first array names dimensions, each later
		// array gives member names in the same order, and each row becomes one Member tuple.
		List<Member[]>[] memFilters = null;
		if(filters != null && filters.length > 0) {
			Member member = null; 
			// Indexes every member of every dimension by dimension name and then member name, so
			// the filter strings can be resolved.
			Map<String, Map<String, Member>> dimMemberMap = new HashMap<String, Map<String, Member>>();
			Map<String, Member> memberMap = null;
			int dimCount = cube.getDimensions().length;
			for(int x=0; x< dimCount; x++) {
				DimensionImpl dim = (DimensionImpl)cube.getDimensions()[x];
				if(dimMemberMap.containsKey(dim.getName())) {
					memberMap = dimMemberMap.get(dim.getName());
				}else {
					memberMap = new HashMap<String, Member>();
					dimMemberMap.put(dim.getName(), memberMap);
				}
				Iterator<Member> iter = dim.memberIterator();
				while(iter.hasNext()) {
					member = iter.next();
					memberMap.put(member.getName(), member);
				}
			}
			
			memFilters = new ArrayList[filters.length];
			List<String[]> filter = null;
			List<Member[]> memberFilter = null;
			Member[] rowMembers = null;
			int filterCount = filters.length;
			for(int x=0; x< filterCount; x++) {
				filter = filters[x];
				// A null filter, or one with only the header row, leaves memFilters[x] null, so
				// that axis iterates its evaluated positions instead.
				if(filter != null && filter.size() > 1) {
					memberFilter = new ArrayList<Member[]>();
					String[] numbers = null;
					String[] fields = filter.get(0);
					int filterSize = filter.size();
					for(int y=1; y< filterSize; y++) {
						numbers = filter.get(y);
						if(numbers != null) {
							rowMembers = new Member[numbers.length];
							int fieldCount = fields.length;
							for(int z=0; z< fieldCount; z++) {
								memberMap = dimMemberMap.get(fields[z]);
								// A field naming no dimension leaves its slot null. An unknown
								// member name logs an error and discards the whole row.
								if(memberMap != null) {
									rowMembers[z] = memberMap.get(numbers[z]);
									if(rowMembers[z] == null) {
										logger.error("filter field -> "+fields[z]+" Number -> "+numbers[z]+" not find.");
										rowMembers = null;
										break;
									}
								}
							}
							if(rowMembers != null) {
								memberFilter.add(rowMembers);
							}
						}
	
					}
					memFilters[x] = memberFilter;
				}
			}
		}

		try {
	

			// execute slicer, no non empty
			{
				// The slicer is optimized without NON EMPTY. executeSliceAxis always stores
				// exactly one tuple under the null key, so get(0) below succeeds even when the
				// query has no slicer.
				Calc slicerCalc = query.getSlicerCalc();
				if (slicerCalc != null) {
					Scope scope = new Scope(slicerCalc, false, Scope.NeedHierarchize.No);
					slicerCalc = slicerCalc.optimize(scope, evaluator);
				}
				query.setSlicerCalc(slicerCalc);

				// Evaluate slicer
				this.executeSliceAxis(evaluator.push(), slicerCalc);
						
				IList slicerPositions = axisPositionList.get(null);

				final Member[] slicerPosition = (Member[]) slicerPositions.get(0);
				
			
				// Every later evaluation runs inside the slicer tuple.
				evaluator.setContext(slicerPosition);
				evaluator.setSlicerMember(slicerPosition);				
				
			}
			
			
			Calc calc = null;
			for (int i = 0; i < this.axes.length; i++) {
				QueryAxis axis = query.getAxes()[i];
				calc = query.getAxisCalcs()[i];
				if (calc != null) {
					// Each axis calc is optimized with its own NON EMPTY flag and written back to
					// the query, and the expression result cache is cleared after each axis is
					// evaluated.
					Scope scope = new Scope(calc, axis.isNonEmpty(), Scope.NeedHierarchize.Unknow);
					calc = calc.optimize(scope, evaluator);
				}
				query.getAxisCalcs()[i] = calc;

				IList axisPositions = executeAxis(cellReader, evaluator.push(), axis, calc);

				axisPositionList.put(axis, axisPositions);
				
				evaluator.clearExpResultCache(false);
			}
			
			if(allNonEmpty) {
				QueryAxis axis = query.getAxes()[0];
				IList axis0Positions = axisPositionList.get(axis);
				axis = query.getAxes()[1];
				IList axis1Positions = axisPositionList.get(axis);
				
				// Two NON EMPTY axes that both exceed 1500 positions are refused. Otherwise the
				// larger axis becomes the outer loop: 2000 positions on axis 0 and 40 on axis 1
				// sets x, so axis 0 is iterated outside.
				if((axis0Positions.size() > 1500) && (axis1Positions.size() > 1500)) {
					throw new OlapException("Too much query axis,two query axis exceed 1500 positions,please reduce one query axis range.");
				}
				
				if(axis0Positions.size() > axis1Positions.size()) {
					this.x = true;
				}
			}

			{
				
				long t1 = System.currentTimeMillis();
				// Timings and the cell count are logged and appended to stats.
				executeBody(cellReader, evaluator, query, cellCalculatedMemberSet, memFilters);	
				println("MdxResultImpl.executeBody:" + (System.currentTimeMillis() - t1) + " ms.");			
				println("MdxQuery.useTime:" + query.useTime + " ms.");
				println("CellValues size: " + this.cellValues.values.size());
				
				stats.appendMessage("MdxQuery.useTime:" + query.useTime + " ms.");
				stats.appendMessage("CellValues size: " + this.cellValues.values.size());
				
				cn.database.printStatistics(stats);
			}
			IList positions2 = null;
			// executeStripe never drops an inner position for lack of cells, so with both axes NON
			// EMPTY the inner axis is compacted here. A position stays only if some stored cell
			// has its ordinal, and axis0PositionMap records which ordinal it came from.
			if(allNonEmpty) {
				int axisIndex = this.getAxisIndex(0);//axis0
				IList positions = axisPositionList.get(query.getAxes()[axisIndex]);
				positions2 = query.getListFactory().createArrayList();
				int index = 0;
				int[] pos = new int[2];
				int i = 0;
				axis0PositionMap = new HashMap();
				// With no stored cells at all, the inner axis ends up with no positions.
				if(!this.cellValues.values.isEmpty()) {
					Iterator iter = positions.iterator();
					while(iter.hasNext()) {
						Member position[] = toMemberArray(iter.next());
						boolean empty = isEmpty(pos, i, axisIndex);
						if(!empty) {
							this.axis0PositionMap.put(index, i);
							positions2.add(position);
							index++;
						}
						
						i++;
					}
				}
			}
			// Create axes
			for (int i = -1; i < this.axes.length; i++) {
				QueryAxis axis;
				if (i == -1) {
					axis = null;
				} else {
					axis = query.getAxes()[i];
				}

				IList list1;
				int returnCount;
				if (axis0PositionMap != null && getAxisIndex(0) == i) {
					list1 = positions2;
					axisPositionList.remove(axis);
				} else {
					list1 = axisPositionList.remove(axis);
				}
				if (list1 == null) {
					// can't go here, just for sonar check.
					throw new OlapException("can't go here, just for sonar check.");
				}
				
				returnCount = list1.size();

				PositionImpl[] positions = new PositionImpl[returnCount];
				Iterator iter = list1.iterator();
				for (int index = 0; iter.hasNext() && index < returnCount; index++) {
					positions[index] = new PositionImpl(toMemberArray(iter.next()));
				}
				AxisImpl mdxAxis = new AxisImpl(axis == null ? "" : axis.getName(),
						query.getMdxHierarchiesOnAxis(i), positions);
				if (i == -1) {
					slicerAxis = mdxAxis;
				} else {
					axes[i] = mdxAxis;
				}
			}
			// Releases the position lists; from here on getCell relies only on cellValues and
			// axis0PositionMap.
			axisPositionList = null;
		} finally {
			// Runs even when execution throws, clearing the evaluator's expression cache with the
			// true flag.
			evaluator.clearExpResultCache(true);
		}
	}
	
	private void println(String message) {
		logger.info(message);
	}
	/**
	 * Returns a member array out of an object, which is either a member or a
	 * member array. This method is convenient when we don't know whether we have
	 * a tuple or a member.
	 * 
	 * @param o
	 *            an object, which is either a member object or a member object
	 *            array
	 * @return a member array
	 */
	private Member[] toMemberArray(Object o) {
		// An Object[] is copied into a new Member[], and System.arraycopy throws
		// ArrayStoreException if an element is not a Member. Any other type raises
		// ClassCastException.
		if (o == null)
			return null;
		else if (o instanceof Member[])
			return (Member[]) o;
		else if (o instanceof Member)
			return new Member[] { (Member) o };
		else if (o instanceof Object[]) {
			Object os[] = ((Object[]) o);
			Member[] ms = new Member[os.length];
			System.arraycopy(os, 0, ms, 0, os.length);
			return ms;
		} else
			throw new ClassCastException();
	}
	
	/**
	 * Tells whether every cell with the given ordinal on fixedAxis is missing, scanning all kept
	 * positions of the other axes. pos is overwritten and serves as scratch space.
	 */
	private boolean isEmpty(int[] pos, int offset, int fixedAxis){
    	int axisCount = this.getAxes().length;
    	pos[fixedAxis] = offset;
    	return isEmptyRecurse(pos, fixedAxis, axisCount -1);
	}
    
	/**
	 * Walks the axes from the highest index down to -1, where the assembled key is looked up, and
	 * returns false at the first stored cell. With fixedAxis 0 at offset 2 and three kept rows on
	 * axis 1, it checks keys [2,0], [2,1] and [2,2].
	 */
	private boolean isEmptyRecurse(int[] pos, int fixedAxis, int axis){
		if(axis<0){
			Object value = this.cellValues.get(new CellKey(pos));
			return value == null;
		}else if(axis == fixedAxis){
			return isEmptyRecurse(pos, fixedAxis, axis - 1);
		}
		IList positions = this.axisPositionList.get(query.getAxes()[axis]);
		final int count = positions.size();
		for (int i = 0; i < count; i++) {
			pos[axis] = i;
			if(!isEmptyRecurse(pos, fixedAxis, axis-1)){
				return false;
			}
		}
		return true;
	}
		
	/**
	 * Maps a stripe level to a query axis index, where level 1 is the outer loop and level 0 the
	 * inner one. With x set, level 1 maps to query axis 0 and level 0 to query axis 1.
	 */
	private int getAxisIndex(int index) {
		return x ? (index + 1) % 2 : index;
	}
	private QueryAxis getAxis(int index) {
		return this.query.getAxes()[getAxisIndex(index)];
	}

	/**
	 * Initializes the positions along one axis.
	 * 
	 * @param evaluator
	 *            the current evaluator
	 * @param axis
	 *            Axis specification
	 * @param calc
	 *            Calc over the Axis
	 * @return All axis collections of members (which, in MDX terms, is a set of
	 *         tuples).
	 * @throws OlapException
	 *             If the axis expression fails to evaluate
	 */
	private IList executeAxis(CellReader cellReader, Evaluator evaluator, QueryAxis axis, Calc calc)
			throws OlapException {

		// The NON EMPTY flags apply only while this axis is evaluated and are reset afterwards, so
		// later evaluations on the same evaluator run without them. A null result becomes an empty
		// list.
		boolean nonEmpty = axis.isNonEmpty();
		evaluator.setNonEmpty(nonEmpty);
		
		boolean nonFactEmpty = axis.isNonFactEmpty();
		evaluator.setNonFactEmpty(nonFactEmpty);

		Object value = calc.evaluate(evaluator);
		evaluator.setNonEmpty(false);
		evaluator.setNonFactEmpty(false);

		if (value == null)
			value = query.getListFactory().createArrayList();
		return (IList) value;
	}

	/**
	 * Evaluates the slicer into one tuple stored under the null key. With no slicer, that tuple is
	 * an empty Member array.
	 */
	private IList executeSliceAxis(Evaluator evaluator, Calc calc) throws OlapException {
		IList positions = query.getListFactory().createArrayList();;
		if (calc == null) {
			final Member[] members = new Member[0];
			positions.add(members);
		} else {
			Object value = calc.evaluate(evaluator);
			
			// A single member or tuple is wrapped in a list; only the first element of the
			// evaluated set is used.
			if (value instanceof Member || value instanceof Member[]) {
				IList list = query.getListFactory().createArrayList();;
				list.add(value);
				value = list;
			}
			IList list = (IList) value;
			Object o = list.getFirst();
			IList memebers = query.getListFactory().createArrayList();
			if(o != null) {
				// Members of a tuple are grouped by hierarchy. If any hierarchy occurs more than
				// once, the group count differs from the member count and the loop below throws an
				// OlapException.
				if (o instanceof Object[]) {
					Object[] objects = (Object[])o;
					HashMap map = new HashMap(3);
					for(int j=0; j < objects.length; j++){
						if(objects[j] != null){
							Member tm = (Member) objects[j];
							memebers.add(tm);
							o = map.get(tm.getHierarchy());
							if(o!=null){
								((IList) o).add(tm);
							}else{
								IList l = query.getListFactory().createArrayList();
								l.add(tm);
								map.put(tm.getHierarchy(), l);
							}
						}
					}
					if(map.size() != memebers.size()) {
						Iterator entrys = map.entrySet().iterator();
						while(entrys.hasNext()){
							Map.Entry entry = (Map.Entry) entrys.next();
							IList memberList = (IList) entry.getValue();
							if(memberList.size() != 1){
								throw new OlapException("Slice only support one tuple.");
							}else{
								memebers.add(memberList.get(0));
							}
						}
					}
				}else {
					// A first element that is not an array is used as the slicer's single member.
					memebers.add(o);
				}
			}
						
			
			positions.add((Member[]) memebers.toArray(new Member[0]));
		}
		axisPositionList.put(null, positions);
		return positions;
	}

	/**
	 * Executes a query, leaving the result in member {@link #cellValues}.
	 * 
	 * @param evaluator
	 *            Evaluator
	 */
	private void executeBody(CellReader cellReader, EvaluatorImpl evaluator, MdxQuery query, Set cellCalculatedMemberSet, List<Member[]>[] filters)
			throws OlapException {
		// Cells are rebuilt from scratch, with the recursion starting at stripe level 1, the outer
		// axis.
		this.cellValues.clear();
		executeStripe(1, (EvaluatorImpl) evaluator.push(), cellCalculatedMemberSet, filters);
		evaluator.clearExpResultCache(false);
	}

	/**
	 * Result of one recursion level: the leaf cell, or, from the inner level, whether no stored
	 * cell counted as data.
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
	 * For each position along the given axis, recursively evaluates the lower
	 * axes and stores the resulting cells.
	 */
	private StripeResult executeStripe(int axis, EvaluatorImpl evaluator, Set cellCalculatedMemberSet, List<Member[]>[] filters) throws OlapException {
			
		// Below the inner axis, the cell is evaluated under the current context. A null result,
		// Util.nullValue and a returned exception all yield no cell. The context is cloned so that
		// the cell keeps the members it was computed for.
		if (axis < 0) {
			Member context[] = null;
			Member contextMeasure = evaluator.getCurrentMeasure();	
			Object o = null;
			try {
				context = evaluator.getCurrentMembers().clone();
				o = evaluator.evaluateCurrent();
			} catch (OlapException e) {
				throw e;
			}			
			if (o != null) {
				if (o == Util.nullValue || o instanceof Exception) {
					return new StripeResult(null, false);
				}else {
					return new StripeResult(new CellImpl(context, contextMeasure, o, CellImpl.getFormatter(contextMeasure)), false);
				}
				
			}else {
				return new StripeResult(null, false);
			}
		}

		
		
		// Positions come from axisPositionList, and this call replaces that entry with the tuples
		// it kept. When a filter exists for this query axis, the filter is iterated instead.
		QueryAxis queryAxis = getAxis(axis);
		boolean nonempty = queryAxis.isNonEmpty();
		IList positions = axisPositionList.get(queryAxis);
		IList positions2 = query.getListFactory().createArrayList();
		int i = 0;
		boolean allNull = true;
		Iterator iter = positions.iterator();
		int axisIndex = this.getAxisIndex(axis);
		List<Member[]> filter = null;
		if(filters != null && filters.length > axisIndex) {
			filter = filters[axisIndex];
		}
		if(filter == null){
			while (iter.hasNext()) {
				Member[] members = toMemberArray(iter.next());
				
				// Under NON EMPTY, a tuple is skipped, taking no ordinal, when any member has no
				// data, needs no calculation and is not a cell-calculation target.
				if(nonempty) {
					boolean empty = false;
					for(int j=0; j < members.length; j++) {
						if(!(members[j].hasData() || members[j].maybeNeedCalc() || cellCalculatedMemberSet.contains(members[j]))) {
							empty = true;
							break;
						}
					}
					if(empty) {
						continue;
					}
				}
				evaluator.setContext(members);
				final StripeResult sr = executeStripe(axis-1, evaluator, cellCalculatedMemberSet, filters);
				
				// The outer ordinal advances only after the inner level has written its cells
				// under the current value, so a dropped row leaves its ordinal to the next row.
				// For rows A, B, C with B empty: A's cells use 0, B's use 1 and are removed, and
				// C's reuse 1.
				if(axis == 1) {
					if(!sr.allNull || !nonempty) {
						this.point.ordinals[this.getAxisIndex(axis)] = ++i;
						positions2.add(members);
					} else {
						removeRowCells();
					}
				}else {
					// At level 0, nonfactempty comes from the outer axis. When it is set, a cell
					// whose measure is calculated does not clear allNull, so a row holding only
					// calculated-measure values is still dropped.
					boolean nonfactempty;
					if(axis ==0) {
						nonfactempty = getAxis(1).isNonFactEmpty();						
					}else {
						nonfactempty = getAxis(0).isNonFactEmpty();
					}
					
					// The inner ordinal equals this tuple's index in positions2, since both
					// advance together.
					this.point.ordinals[this.getAxisIndex(axis)] = i++;
					if(sr.cell != null) {
						CellKey key = this.point.copy();
						this.cellValues.put(key, sr.cell);
						
						if(allNull) {
							if(nonfactempty) {
								Member[] ms = sr.cell.getMemberContext();
								Member measureMember = ms[ms.length - 1];//measure member is last member of context.
								if(!measureMember.isCalculated()){
									allNull = false;		
								}
							}else {
								allNull = false;
							}
						}					
					}
					positions2.add(members);
				}
				

			}
		}else {						
			// Filter rows replace the evaluated positions. Null slots from fields naming no
			// dimension go into the context unchanged.
			for(Member[] members : filter) {
				
				if(nonempty) {
					boolean empty = false;
					for(int j=0; j < members.length; j++) {
						// A slot left null by a field naming no dimension does not empty the tuple.
						if(members[j] != null && !(members[j].hasData() || members[j].maybeNeedCalc() || cellCalculatedMemberSet.contains(members[j]))) {
							empty = true;
							break;
						}
					}
					if(empty) {
						continue;
					}
				}
				evaluator.setContext(members);
				final StripeResult sr = executeStripe(axis-1, evaluator, cellCalculatedMemberSet, filters);
				
				// A dropped outer row skips the add at the end of the loop, so positions2 stays
				// aligned with the ordinals.
				if(axis == 1) {
					if(sr.allNull && nonempty) {
						removeRowCells();
						continue;
					}else {
						this.point.ordinals[this.getAxisIndex(axis)] = ++i;
					}
				}else {
					boolean nonfactempty;
					if(axis ==0) {
						nonfactempty = getAxis(1).isNonFactEmpty();						
					}else {
						nonfactempty = getAxis(0).isNonFactEmpty();
					}
					
					this.point.ordinals[this.getAxisIndex(axis)] = i++;
					if(sr.cell != null) {
						CellKey key = this.point.copy();
						this.cellValues.put(key, sr.cell);
						
						if(allNull) {
							if(nonfactempty) {
								Member[] ms = sr.cell.getMemberContext();
								Member measureMember = ms[ms.length - 1];//measure member is last member of context.
								if(!measureMember.isCalculated()){
									allNull = false;		
								}
							}else {
								allNull = false;
							}
						}					
					}
					
				}
				positions2.add(members);
			}
		}
		
		// The kept tuples replace the axis list, so removeRowCells, isEmpty and the axis build see
		// only these.
		axisPositionList.put(queryAxis, positions2);
		
		return new StripeResult(null, allNull);
					
	}
	
	/**
	 * Removes the cells that a dropped outer row stored, as the next kept row reuses its ordinal.
	 */
	private void removeRowCells() {
		// Removes every inner ordinal under the current outer ordinal, using the inner list stored
		// by the last inner pass.
		int[] ordinals = this.point.ordinals.clone();
		IList inner = axisPositionList.get(getAxis(0));
		for (int k = 0; k < inner.size(); k++) {
			ordinals[getAxisIndex(0)] = k;
			this.cellValues.values.remove(new CellKey(ordinals));
		}
	}

	/**
	 * Returns the cell value at a particular coordinates.
	 *
	 * @param pos Coordinates of cell
	 * @return Cell value
	 */
	@Override
	public Cell getCell(int[] pos) {	
		// pos is cloned so the caller's array stays untouched. With a compacted inner axis, the
		// displayed index is translated first: index 1 becomes stored ordinal 3 when the map is
		// {0=1, 1=3}. A missing cell yields an empty CellImpl for the members at the displayed
		// pos.
		int[] pos2 = pos.clone();
		if(axis0PositionMap != null) {
			pos2[getAxisIndex(0)] = (Integer) axis0PositionMap.get(pos[getAxisIndex(0)]);
		}
		final Object value = this.cellValues.get(new CellKey(pos2));
		if (value == null) {
			return new CellImpl(getMembers(pos));
		}
		return (Cell) value;
	}

	/**
	 * Returns a string representation of all cells in this result.
	 *
	 * @return a string representation of the result
	 */
	@Override
	public String toString() {
		// Lists only the stored cells, each on its own line after a CRLF; missing cells are not
		// shown.
		StringBuilder str = new StringBuilder("Cells:");
		Iterator<Cell> iter = cellValues.cellIterator();
		while(iter.hasNext()){
			Cell cell = iter.next();
			str.append("\r\n");
			str.append(cell.toString());
		}
		return str.toString();
	}

	@Override
	public Iterator<Cell> getCellIterator() {	
		return cellValues.cellIterator();
	}
}
