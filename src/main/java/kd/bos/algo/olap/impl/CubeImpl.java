/*
 * Models a cube as an array of ordinary dimensions plus a separately held measure dimension, with
 * measures, calculated members and member expressions kept in package-visible fields that this
 * class does not set. initMeasures wires the measure dimension, its one hierarchy and its one
 * level together. Name lookups check "Measures" first, then the ordinary dimensions, then the
 * measures, and finally each dimension's children, all case-insensitively. Aggregators are read
 * per measure from its "aggregator" property.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.olap.Aggregator;
import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberExpression;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Schema;
import kd.bos.algo.olap.def.CubeDef;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.type.CubeType;
import kd.bos.algo.olap.mdx.type.Type;

public
class CubeImpl extends CubeElementBase
	implements Cube
{
	private static final long serialVersionUID = -8511928525303690149L;
	SchemaImpl schema;
	/**
	 * getDimensions(true) appends the measure dimension after these entries.
	 */
	DimensionImpl[] dims;
	DimensionImpl measureDimension;
	HierarchyImpl measureHierarchy;
	LevelImpl	  measureLevel;
	MemberImpl[]    measures;
	CalculatedMemberImpl[] calculatedMembers;
	MemberExpression[] memberExpressions;
	private CubeDef def;

	public CubeImpl(CubeDef def)
	{
		this.def=def;
	}

	@Override
	public CubeDef getDef()
	{
		return def;
	}

	public Schema getSchema()
	{
		return schema;
	}

	/**
	 * Links the hierarchy into the dimension's hies, the level into the hierarchy's levels, and
	 * the level back to the hierarchy; no measure members are created here. This must run before
	 * getDimension("Measures") can return anything but null. The caption is set only when the def
	 * gives one, and otherwise getCaption falls back to "Measures".
	 */
	public void initMeasures(CubeDef cubeDef)
	{
		measureLevel=new LevelImpl();
		measureLevel.setProperty("name","MeasuresLevel");
		
		measureDimension=new DimensionImpl();
		// measure dimension type
		measureDimension.dimensionType=Dimension.MEASURE;
		measureDimension.setProperty("name","Measures");
		if(cubeDef.measureDimensionCaption!=null)
		{
			measureDimension.setProperty("caption",cubeDef.measureDimensionCaption);
		}
		
		measureHierarchy=new HierarchyImpl(measureDimension,null,null);
		measureHierarchy.setProperty("name","Measures");
		
		measureDimension.hies=new HierarchyImpl[1];
		measureDimension.hies[0]=measureHierarchy;
		
		measureHierarchy.levels=new LevelImpl[1];
		measureHierarchy.levels[0]=measureLevel;

		measureLevel.hie=measureHierarchy;

		// measures level type
		measureLevel.levelType=Level.MEASURES;
	}

	/**
	 * Returns the internal array itself, without the measure dimension.
	 */
	public final Dimension[] getDimensions()
	{
		return dims;
	}

	/**
	 * The measure dimension is appended only when at least one measure exists. Example: with two
	 * ordinary dimensions and measures present, the result has length 3 with the measures
	 * dimension last. In every other case the internal array is returned.
	 */
	public Dimension[] getDimensions(boolean includeMeasures)
	{
		if(includeMeasures&&measures!=null&&measures.length>0)
		{
			Dimension[] ds=new Dimension[this.dims.length+1];
			System.arraycopy(dims,0,ds,0,dims.length);
			ds[ds.length-1]=this.measureDimension;
			return ds;
		}
		return dims;
	}

	/**
	 * The name must not be null, and the first case-insensitive match wins.
	 */
	public Dimension getDimension(String name)
	{
		if(name.equalsIgnoreCase("Measures"))
		{
			return measureDimension;
		}
		for(int i=0;i<dims.length;i++)
		{
			if(dims[i].getName().equalsIgnoreCase(name))
			{
				return dims[i];
			}
		}
		return null;
	}

	public Member[] getMeasures()
	{
		return measures;
	}

	/**
	 * Only the exact spelling "Measures" maps to -1; other names match against dims
	 * case-insensitively, and the index into dims is returned.
	 */
	public int getDimensionOrdinal(String name) throws OlapException
	{
		if(name.equals("Measures"))
		{
			return -1;
		}
		for(int i=0;i<dims.length;i++)
		{
			if(dims[i].getName().equalsIgnoreCase(name))
			{
				return i;
			}
		}
		throw new OlapException("Dimension '" + name + "' not found.");
	}

	public Dimension getMeasureDimension()
	{
		return measureDimension;
	}

	public Dimension getTimeDimension()
	{
		for(int i=0;i<dims.length;i++){
			// time dimension type
			if(dims[i].dimensionType==Dimension.TIME){
				return dims[i];
			}
		}
		return null;
	}

	public Type getExpType() {
		return new CubeType(this);
	}

	public int getCategory() {
		 // cube category
		 return 12;
	}

	/**
	 * The search order settles clashes: a dimension named like a measure wins over the measure,
	 * and a measure wins over any dimension's child.
	 */
	public OlapElement lookupChild(SchemaReader schemaReader, String name)
		throws OlapException
	{
		Dimension dimension = getDimension(name);
		if (dimension != null) {
			return dimension;
		}
		for (int i = 0; i < measures.length; i++) {
			if (measures[i].getName().equalsIgnoreCase(name)) {
				return measures[i];
			}
		}
		for (int i = 0; i < dims.length; i++) {
			OlapElement mdxElement = dims[i].lookupChild(schemaReader, name);
			if (mdxElement != null) {
				return mdxElement;
			}
		}
		return null;
	}

	public String getUniqueName()
	{
		return getName();
	}

	@Override
	public Hierarchy getHierarchy()
	{
	    return null;
	}

	public Dimension getDimension() {
		return null;
	}

	/**
	 * The result runs parallel to measures, and a measure without an "aggregator" property leaves
	 * null at its index. Example: measures [a with "sum", b without] give [the aggregator named
	 * "sum", null]. The property must be a String, or the cast fails.
	 */
	public Aggregator[] getAggregators() throws OlapException
	{
		Aggregator[] aggs=new Aggregator[measures.length];
		for(int i=0;i<aggs.length;i++)
		{
			String aggName=(String)measures[i].getProperty("aggregator");
			if(aggName!=null)
			{
				aggs[i]=Aggregator.getAggregator(aggName);
			}
		}
		return aggs;
	}

	public CalculatedMember[] getCalculatedMembers()
		throws OlapException
	{
		return calculatedMembers;
	}
	
	public MemberExpression[] getMemberExpressions()
	{
		return memberExpressions;
	}
	
	/**
	 * Keyed by unique name, so a later member overwrites an earlier one with the same unique name;
	 * only dims is walked, so the measures are left out.
	 */
	public Map<String, Member> getAllMembers()
	{
		HashMap<String, Member> map = new HashMap<String, Member>();
		for (DimensionImpl dim : dims)
		{
			for (Member member : dim.mapOrderToMember.values())
			{
				map.put(member.getUniqueName(), member);
			}
		}
		return map;
	}
}
