/*
 * Static helpers that find schema elements and members through a SchemaReader: by name among root
 * members, level members or leaves, by a path of names, or by position among siblings. Member
 * names are matched exactly except for measures, while lookupHierarchyLevel ignores case.
 * lookupCompound walks a path one child at a time and then narrows the result by a numeric
 * category. lookup asks the reader for a path and throws when nothing matches, and createExpr
 * wraps a found element in the matching expression node.
 */
package kd.bos.algo.olap.mdx;

import java.util.Iterator;

import kd.bos.algo.olap.Dimension;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.elementexp.DimensionExpr;
import kd.bos.algo.olap.mdx.elementexp.HierarchyExpr;
import kd.bos.algo.olap.mdx.elementexp.LevelExpr;
import kd.bos.algo.olap.mdx.elementexp.MemberExpr;
import kd.bos.algo.olap.mdx.elementexp.NamedSetExpr;
import kd.bos.algo.olap.util.UniqueNameUtil;
import kd.bos.algo.olap.util.Util;

/**
 * An object which helps look up elements in the schema.
 *  
 */
public class SchemaLookup {

	public static Member lookupHierarchyRootMember(SchemaReader reader,
			Hierarchy hierarchy, String memberName) throws OlapException {
		IMemberList rootMembers = reader.getHierarchyRootMembers(hierarchy);
		Iterator iter = rootMembers.iterator();
		while (iter.hasNext()) {
			Member rootMember = (Member) iter.next();
			// Measure names match ignoring case; other root members match only by exact name.
			if (rootMember.isMeasure()) {
				if (rootMember.getName().equalsIgnoreCase(
						memberName)) {
					return rootMember;
				}
			} else {
				if (rootMember.getName().equals(memberName)) {
					return rootMember;
				}
			}
		}
		// Fallback for a hierarchy whose only root is an All member: the name is looked up among
		// that member's children, so [Time].[1997] can resolve below the All member.
		if (rootMembers.size() == 1) {
			Member rootMember = (Member) rootMembers.getFirst();
			if (rootMember.isAll()) {
				return (Member) rootMember.lookupChild(reader,
						memberName);
			}
		}
		return null;
	}
	
	public static Member lookupLevelMember(SchemaReader reader, Level level,
			String memberName)throws OlapException{
		IMemberList ms=reader.getLevelMembers(level);
		Iterator iter=ms.iterator();
		while(iter.hasNext()){
			Member m=(Member) iter.next();
			if(m.getName().equals(memberName)){
				return m;
			}
		}
		return null;
	}
	
	public static Member lookupHierarchyLeafMember(SchemaReader reader, Hierarchy hierarchy,
			String memberName) throws OlapException {
		// Without a parent-child structure, only the last level is scanned. Parent-child
		// hierarchies are walked depth first from the roots, since leaves can sit at any depth.
		if(!hierarchy.getDimension().isParentChildrenDimension()){
			Level[] levels=hierarchy.getLevels();
			Level level=levels[levels.length-1];
			IMemberList ms=reader.getLevelMembers(level);
			Iterator iter=ms.iterator();
			while(iter.hasNext()){
				Member m=(Member) iter.next();
				if(m.getName().equals(memberName)){
					return m;
				}
			}
		}
		else{
			IMemberList children=reader.getHierarchyRootMembers(hierarchy);
			Iterator iter=children.iterator();
			while(iter.hasNext()){
				Member child=(Member) iter.next();
				// Only leaf names are compared; a non-leaf member with the requested name is
				// descended into, not returned.
				if(!child.isLeaf()){
					Member m=lookupLeafMember(reader,child,memberName);
					if(m!=null)return m;
				}else if(child.getName().equals(memberName)){
					return child;
				}
			}
		}
		return null;
	}
	/**
	 * Depth-first search below member that returns the first leaf named memberName, or null when
	 * none matches.
	 */
	private static Member lookupLeafMember(SchemaReader reader, Member member,
			String memberName) throws OlapException {
		IMemberList children = reader.getMemberChildren(member);
		Iterator iter=children.iterator();
		while(iter.hasNext()){
			Member child=(Member) iter.next();
			if(!child.isLeaf()){
				Member m=lookupLeafMember(reader,child,memberName);
				if(m!=null)return m;
			}else if(child.getName().equals(memberName)){
				return child;
			}
		}
		return null;
	}

	public static Member getFirstDescendantOnLevel(SchemaReader reader,
			Member parent, Level level) throws OlapException {
		Member m = parent;
		// Follows the first child down until a member on the requested level is reached, so level
		// must be parent's own level or one below it.
		while (m.getLevel() != level) {
			IMemberList children = reader.getMemberChildren(m);
			m = (Member) children.getFirst();
		}
		return m;
	}

	/**
	 * Returns the ordinal of this member amongst its siblings, or throws an
	 * error if it could not find this member's ordinal.
	 * 
	 * @param reader
	 * @param member
	 * @return Ordinal of member
	 */
	public static int getMemberOrdinalInParent(SchemaReader reader,
			Member member) throws OlapException {
		Member parent = member.getParentMember();
		// A member without a parent is ranked among its hierarchy's root members. The index is
		// zero-based: the third sibling gives 2.
		IMemberList siblings = parent == null ? reader
				.getHierarchyRootMembers(member.getHierarchy()) : reader
				.getMemberChildren(parent);
		int index = 0;
		Iterator iter = siblings.iterator();
		while (iter.hasNext()) {
			Member sibling = (Member) iter.next();
			if (sibling.equals(member)) {
				return index;
			}
			++index;
		}
		throw new OlapException("could not find member " + member
				+ " amongst its siblings");
	}

	/**
	 * Looks up the element at the given name path, then narrows it by category:
	 * 0 any element, 2 dimension, 3 hierarchy, 4 level, 6 member.
	 */
	public static OlapElement lookupCompound(SchemaReader schemaReader,
			OlapElement parent, String[] names, int category)
			throws OlapException {
		// Each name is resolved as a child of the element found for the previous one, starting at
		// parent, and one missing step returns null. Example: a path ending at a member gives null
		// for category 4 and the member for category 6.
		for (int i = 0; i < names.length; i++) {
			String name = names[i];
			OlapElement child = schemaReader.getElementChild(parent, name);
			if (child == null) {
				return null;
			}
			parent = child;
		}
		// A dimension is mapped to its hierarchy and a hierarchy to its dimension, so either form
		// satisfies categories 2 and 3.
		switch (category) {
		case 0:
			return parent;
		case 2:
			if (parent instanceof Dimension) {
				return parent;
			} else if (parent instanceof Hierarchy) {
				return ((Hierarchy) parent).getDimension();
			} else {
				return null;
			}
		case 3:
			if (parent instanceof Hierarchy) {
				return parent;
			} else if (parent instanceof Dimension) {
				return ((Dimension) parent).getHierarchy();
			} else {
				return null;
			}
		case 4:
			if (parent instanceof Level) {
				return parent;
			} else {
				return null;
			}
		case 6:
			if (parent instanceof Member) {
				return parent;
			} else {
				return null;
			}
		default:
			throw Util.newInternal("Bad switch " + category);
		}
	}
	
	public static OlapElement lookup(MdxQuery q,String[] namesArray)throws OlapException{
		return lookup(q.getSchemaReader(),namesArray);
	}
	
	public static OlapElement lookup(SchemaReader schemaReader, String[] namesArray) throws OlapException{
		// Category 0 accepts any element type. The error names the unique name built from the path
		// and the current cube.
		OlapElement olapElement = schemaReader.lookupCompound(schemaReader.getCube(), namesArray,0);
		if ( olapElement==null)	{
			String fullName = UniqueNameUtil.createUniqueName(namesArray);
			throw new OlapException("can't find " + fullName +"  in cube " + schemaReader.getCube().getName());
		}
		return olapElement;
	}
	
	/**
	 * Returns the first level whose name matches ignoring case, or null when none does.
	 */
	public static Level lookupHierarchyLevel(Hierarchy hierarchy, String s) {
		Level[] levels=hierarchy.getLevels();
		for(int i=0;i<levels.length;i++){
			if(levels[i].getName().equalsIgnoreCase(s)){
				return levels[i];
			}
		}
		return null;
	}

	public static Exp createExpr(OlapElement element) {
		// The checks run in the order member, level, hierarchy, dimension, named Set; any other
		// element is an internal error.
		if (element instanceof Member) {
			final Member member = (Member) element;
			return new MemberExpr(member);
		} else if (element instanceof Level) {
			final Level level = (Level) element;
			return new LevelExpr(level);
		} else if (element instanceof Hierarchy) {
			final Hierarchy hierarchy = (Hierarchy) element;
			return new HierarchyExpr(hierarchy);
		} else if (element instanceof Dimension) {
			final Dimension dimension = (Dimension) element;
			return new DimensionExpr(dimension);
		} else if (element instanceof Set) {
			final Set namedSet = (Set) element;
			return new NamedSetExpr(namedSet);
		} else {
			throw Util.newInternal("Unexpected element type: " + element);
		}
	}

}
