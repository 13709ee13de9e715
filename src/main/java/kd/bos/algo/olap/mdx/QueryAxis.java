/*
 * Holds one axis of a parsed MDX query: its set expression, the axis name, the NON EMPTY and NON
 * FACT EMPTY flags, and an optional DIMENSION PROPERTIES list. resolve runs the expression through
 * an ExpResolver and rejects the axis unless the result is a set. It then turns the raw property
 * ids in dimProps into DimensionProperty objects and clears dimProps. toMdx writes the axis back
 * as MDX from whichever property form is present, and compile hands the expression to an
 * ExpCompiler.
 */
package kd.bos.algo.olap.mdx;

import java.io.Serializable;
import java.util.List;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.Property;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;

/**
 * Query axis
 * 
 * 
 */
public class QueryAxis extends QueryObject implements Serializable {
	private String name;

	private boolean nonEmpty;

	/**
	 * Has effect only together with nonEmpty: toMdx prints NON FACT EMPTY when both are set and
	 * ignores fact otherwise.
	 */
	private boolean fact;

	private Exp exp;

	// unresolved property ids: [Dimension].[Level].[Property] or [Dimension].[Property]
	private List dimProps;

	// properties resolved from dimProps
	private DimensionProperty[] resolvedProps;

	public QueryAxis(boolean nonEmpty, boolean fact, Exp exp, String name) {
		super();
		this.nonEmpty = nonEmpty;
		this.fact = fact;
		this.exp = exp;
		this.name = name;
	}

	public Exp getExp() {
		return exp;
	}

	public String getName() {
		return name;
	}

	public boolean isNonEmpty() {
		return nonEmpty;
	}

	public boolean isNonFactEmpty() {
		return nonEmpty && fact;
	}

	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNonEmpty(boolean nonEmpty) {
		this.nonEmpty = nonEmpty;
	}

	/**
	 * Sets both flags to the same value, so passing false also clears the plain NON EMPTY setting.
	 */
	public void setNonFactEmpty(boolean b) {
		this.nonEmpty = b;
		this.fact = b;
	}

	public boolean isRow() {
		// The comparison ignores case, so an axis named ROWS or rows also counts.
		return "Rows".equalsIgnoreCase(name);
	}

	public boolean isColumn() {
		return "Columns".equalsIgnoreCase(name);
	}

	@Override
	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		if (nonEmpty) {
			if (fact) {
				sb.append("NON FACT EMPTY ");
			} else {
				sb.append("NON EMPTY ");
			}
		}
		sb.append(exp.toMdx());
		// Raw ids take precedence; once resolve has cleared dimProps, the resolved properties are
		// printed instead. Example: nonEmpty set, fact clear and two properties on Rows give NON
		// EMPTY <exp> DIMENSION PROPERTIES p1,p2 ON Rows.
		if (dimProps != null && dimProps.size() > 0) {
			sb.append(" DIMENSION PROPERTIES ");
			for (int i = 0; i < dimProps.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(((CompoundId) dimProps.get(i)).toMdx());
			}
		}
		else if (resolvedProps != null && resolvedProps.length > 0) {
			sb.append(" DIMENSION PROPERTIES ");
			for (int i = 0; i < resolvedProps.length; i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(resolvedProps[i].toMdx());
			}
		}
		sb.append(" ON ");
		sb.append(name);
		return sb.toString();
	}

	@Override
	public Object clone() {
		// The expression is cloned, but the clone shares this axis's dimProps list and starts with
		// no resolved properties.
		QueryAxis qa = new QueryAxis(this.nonEmpty, this.fact,
				(Exp) exp.clone(), name);
		qa.setDimProps(this.dimProps);
		return qa;
	}

	public List getDimProps() {
		return dimProps;
	}

	public void setDimProps(List dimProps) {
		this.dimProps = dimProps;
	}

	public DimensionProperty[] getResolvedProps() {
		return resolvedProps;
	}

	public void setResolvedProps(DimensionProperty[] resolvedProps) {
		this.resolvedProps = resolvedProps;
	}

	public void resolve(ExpResolver resolver) throws OlapException {
		exp = resolver.resolve(exp);
		// The check runs on the resolved expression, so an axis that does not evaluate to a set
		// fails here, before its properties are looked up.
		if (!exp.isSet()) {
			throw new OlapException("Query axis " + name + " is not a Set.");
		}
		resolveDimProperties(resolver);
	}

	/**
	 * Fills resolvedProps with one slot per id in dimProps, in the same order. All parts of an id
	 * but the last name a schema element, and the last part is a property name matched ignoring
	 * case. Example: [Product].[Category].[Color] looks up [Product].[Category] and, if that is a
	 * level, searches its member properties for Color.
	 */
	private void resolveDimProperties(ExpResolver resolver)
			throws OlapException {
		if(dimProps==null||dimProps.size()==0){
			return;
		}
		int len = dimProps.size();
		resolvedProps = new DimensionProperty[len];
		for (int i = 0; i < len; i++) {
			CompoundId id = (CompoundId) dimProps.get(i);
			String[] names = id.toStringArray();
			if (names.length < 2) {
				throw new OlapException("Dimension Property "
						+ id.toMdx()
						+ " is not correct,it must be as [Dimension].[Level].[Property] or [Dimension].[Property].");
			}
			String[] elementNames = new String[names.length - 1];
			System.arraycopy(names, 0, elementNames, 0, names.length - 1);
			SchemaReader schemaReader = resolver.getSchemaReader();
			// category 0: any element type
			OlapElement ele = SchemaLookup.lookupCompound(schemaReader,
					schemaReader.getCube(), elementNames, 0);
			if (ele == null) {
				throw new OlapException("Dimension Property "
						+ id.toMdx()
						+ " is not correct,it must be as [Dimension].[Level].[Property] or [Dimension].[Property].");
			}
			if (ele instanceof Level) {
				Level level = (Level) ele;
				Property[] props = level.getMemberProperties();
				if (props != null) {
					for (int j = 0; j < props.length; j++) {
						if (names[names.length - 1]
								.equalsIgnoreCase(props[j].getName())) {
							resolvedProps[i] = new DimensionProperty(level
									.getDimension(), level, props[j].getName());
							break;
						}
					}
				}
			} else {
				// A dimension is searched through its default hierarchy. Any element other than a
				// level, dimension or hierarchy, such as a member, is rejected.
				Hierarchy hie=null;
				if (ele instanceof Dimension) {
					hie = ((Dimension) ele).getDefaultHierarchy();
				}
				else if (ele instanceof Hierarchy) {
					hie = (Hierarchy) ele;
					// A two-part path whose parts are equal, like [Time].[Time], is first tried as
					// a level of that hierarchy with the same name. If such a level exists, only
					// its properties are searched and the loop moves on to the next id.
					if(elementNames.length==2&&elementNames[0].equalsIgnoreCase(elementNames[1])){
						Level level=SchemaLookup.lookupHierarchyLevel(hie, elementNames[1]);
						if(level!=null){
							Property[] props = level.getMemberProperties();
							if (props == null) {
								continue;
							}
							for (int k = 0; k < props.length; k++) {
								if (names[names.length - 1]
										.equalsIgnoreCase(props[k].getName())) {
									resolvedProps[i] = new DimensionProperty(hie
											.getDimension(), level, props[k]
											.getName());
									break;
								}
							}
							continue;
						}
					}
				}else{
					throw new OlapException("Dimension Property "
							+ id.toMdx()
							+ " is not correct,it must be as [Dimension].[Level].[Property] or [Dimension].[Property].");
				}
				boolean find=false;
				// Levels are scanned in getLevels order and the first level holding a property of
				// that name wins, so a name shared by two levels resolves to the earlier one.
				for (int j = 0; j < hie.getLevels().length; j++) {
					Level level = hie.getLevels()[j];
					Property[] props = level.getMemberProperties();
					if (props == null) {
						continue;
					}
					for (int k = 0; k < props.length; k++) {
						if (names[names.length - 1]
								.equalsIgnoreCase(props[k].getName())) {
							resolvedProps[i] = new DimensionProperty(hie
									.getDimension(), level, props[k]
									.getName());
							find = true;
							break;
						}
					}
					if(find)break;
				}
				if (!find) {
					throw new OlapException("Dimension Property "
							+ id.toMdx()
							+ " not found,it must be as [Dimension].[Level].[Property] or [Dimension].[Property].");
				}
			}

		}
		// a name that no level of a [Level] or [Hierarchy].[Level] path has is reported as well
		for (int i = 0; i < len; i++) {
			if (resolvedProps[i] == null) {
				throw new OlapException("Dimension Property "
						+ ((CompoundId) dimProps.get(i)).toMdx()
						+ " not found,it must be as [Dimension].[Level].[Property] or [Dimension].[Property].");
			}
		}
		// Clearing the raw ids makes toMdx print resolvedProps from now on.
		dimProps = null;
	}

	public Calc compile(ExpCompiler compiler) throws OlapException {
		return compiler.compile(exp);
	}
}
