/*
 * Holds one WITH-clause definition: a calculated member, a named set or a cell calculation, told
 * apart by the int type. createElement runs first and builds the schema object, which is either a
 * calculated member placed along the element path in names or a SetImpl named by the first name.
 * resolve then resolves the expression, hands it to that set, checks the expression kind against
 * the type, and resolves the member properties, copying their values onto the member when there is
 * one. toMdx writes the definition back as MDX text, and clone gives a copy whose expressions can
 * be resolved separately.
 */
package kd.bos.algo.olap.mdx;

import java.io.Serializable;

import kd.bos.algo.olap.CalculatedMember;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.SetImpl;
import kd.bos.algo.olap.util.UniqueNameUtil;

public class Formula implements Serializable{

	/**
	 * 0 is a calculated member, 1 a named set and 2 a cell calculation; the value is fixed by the
	 * public constructor used.
	 */
	int type;
	//形如[Measures].[2001].[01].[01].[Sales].[Actual] member[Measures]
	String[] names;
	/**
	 * Set only for cell calculations; it is the FOR target and must resolve to a set or a member.
	 */
	Exp scope;
	Exp exp;
	MemberProperty[] memberProperties;
	/**
	 * Stays null until createElement or setMember fills it; set below works the same way for named
	 * sets.
	 */
	Member member;
	Set set;
	/**
	 * Only the member constructor takes a cache type; the set and cell-calculation constructors
	 * pass null.
	 */
	CacheType cacheType;
	
	public Formula(String[] names, Exp exp){
		// Set formulas carry no properties and no cache type.
		this(1,names,exp,new MemberProperty[0],null);
	}
	
	public Formula(String[] names, Exp exp, MemberProperty[] memberProperties, CacheType cacheType){
		this(0,names,exp,memberProperties,cacheType);
	}
	
	public Formula(String[] names, Exp scope, Exp exp, MemberProperty[] memberProperties){
		// scope is assigned after chaining because the private constructor has no parameter for
		// it.
		this(2,names,exp,memberProperties,null);
		this.scope = scope;
	}
	
	private Formula(int type, String[] names, Exp exp, MemberProperty[] memberProperties, CacheType cacheType){
		this.type = type;
		this.names = names;
		this.exp = exp;
		this.cacheType = cacheType;
		// A null property array becomes an empty one, so toMdx, clone and resolve can loop over it
		// without checks.
		if(memberProperties == null){
			this.memberProperties = new MemberProperty[0];
		}else{
			this.memberProperties = memberProperties;
		}
	}
	
	public void setExp(Exp exp) {
		this.exp = exp;
	}

	public void setMember(Member member) {
		this.member = member;
	}

	public void setMemberProperties(MemberProperty[] memberProperties) {
		this.memberProperties = memberProperties;
	}

	public boolean isMember() {
		return this.type == 0;
	}
	
	public boolean isSet() {
		return this.type == 1;
	}
	
	public boolean isCellCalculation() {
		return this.type == 2;
	}
	
	public Member getMember() {
		return this.member;
	}
	
	public Set getSet() {
		return this.set;
	}
	
	public OlapElement getElement() {
		return this.isMember()?this.member:this.set;
	}
	
	public String getUniqeName() {
		return UniqueNameUtil.createUniqueName(this.names);
	}
	
	public String getFirstName() {
		return this.names[0];
	}
	
	/**
	 * names needs at least one part; an empty array throws ArrayIndexOutOfBoundsException here and
	 * in getFirstName.
	 */
	public String getLastName() {
		int n = this.names.length-1;
		return this.names[n];
	}
	
	/**
	 * For a member formula with cache type CACHE and one property, the text is CACHE MEMBER, then
	 * the unique name, then AS 'expression MDX', then a comma and the property's MDX.
	 */
	public String toMdx() {
		StringBuilder sb = new StringBuilder();
		if(this.isCellCalculation()) {
			sb.append("CELL CALCULATION ");
		}else if(this.isMember()){
			if(cacheType != null) {
				sb.append(cacheType.toMdx()).append(" ");
			}
			sb.append("MEMBER ");
		}else {
			sb.append("SET ");
		}
		sb.append(UniqueNameUtil.createUniqueName(names));
		if(this.isCellCalculation()){
			sb.append(" FOR ").append(this.scope.toMdx());
		}
		sb.append(" AS '");
		sb.append(exp.toMdx());
		sb.append('\'');
		for(int i=0;i<this.memberProperties.length;i++){
			sb.append(',');
			sb.append(memberProperties[i].toMdx());
		}
		return sb.toString();
	}
	
	public Object clone() {
		MemberProperty[] cloneMemberProperties = new MemberProperty[memberProperties.length];
		for(int i=0;i<cloneMemberProperties.length;i++){
			cloneMemberProperties[i] = (MemberProperty) memberProperties[i].clone();
		}
		// The names array and cacheType are shared with the copy, while exp, a cell calculation's
		// scope and the properties are deep-copied. member and set are copied as references.
		Formula clone = new Formula(this.type,this.names,(Exp)this.exp.clone(),cloneMemberProperties,this.cacheType);
		clone.scope = this.scope == null ? null : (Exp)this.scope.clone();
		clone.member = this.member;
		clone.set = this.set;
		return clone;
	}

	public Exp getExp() {
		return this.exp;
	}

	public int getSolveOrder() {
		Exp exp = getMemberProperty("SOLVE_ORDER");
		// The SOLVE_ORDER expression is cast to Literal; without that property the order is 0.
		return (exp!=null)?((Literal)exp).intValue():0;
	}

	/**
	 * Returns the caption that should be displayed for this member,
	 * or null if no value has been set.
	 */
	private String getCaption() {
		// Read by createElement as the caption of a newly created member.
		Exp exp = getMemberProperty("caption");
		return (exp!=null)?((Literal)exp).stringValue():null;
	}


	public Exp getCondition()
	{
		return getMemberProperty("CONDITION");
	}

	public Exp getMemberProperty(final String name)
	{
		return MemberProperty.get(this.memberProperties, name);
	}

	public Exp getMemberProperty(final String[] names)
	{
		return MemberProperty.get(this.memberProperties, names);
	}
	
	public MemberProperty[] getMemberProperties() {
		return this.memberProperties;
	}

	public Exp resolve(ExpResolver resolver) throws OlapException
	{
		// The resolved expression replaces the parsed one and is also the return value.
		this.exp = (ExpBase)resolver.resolve(this.exp);
		if (this.set != null) {
			// the set was made in createElement, before its expression was resolved
			((SetImpl) this.set).setExp(this.exp);
		}
		if(this.type == 2) {
			// The MDX text is captured before resolving, so the error message shows the scope as
			// it was written.
			String mdx = this.scope.toMdx();
			this.scope = (ExpBase)resolver.resolve(this.scope);
			if (!this.scope.isSet() && (!this.scope.isMember())) {
				throw new OlapException("Mdx Cell Calculation " + mdx + " is not a Set.");
			}
		}else if(this.isMember()) {
			String id = UniqueNameUtil.createUniqueName(names);
			// A set-typed expression is accepted for a member only when it is a FunCall to a
			// tuple; any other set is rejected.
			if ((exp.isSet()) && ((!(exp instanceof FunCall)) || 
					(!((FunCall)exp).isCallToTuple()))) {
				throw new OlapException("Mdx Member " + id + " is not a Member but Set.");
			}
		}else{
			String id = UniqueNameUtil.createUniqueName(names);
			if (!exp.isSet()) {
				throw new OlapException("Mdx Set " + id + " is not a Set.");
			}
		}
		// Properties are resolved only after the type checks pass.
		for (int i = 0; i < memberProperties.length; i++) {
			resolver.resolve(memberProperties[i]);
		}
		//给member的property赋值
		if(isMember()&&member!=null){
			for(int i=0;i<memberProperties.length;i++){
				Exp exp = memberProperties[i].getExp();
				if(exp!=null){
					// Literals are stored as their string value; any other expression is stored as
					// its MDX text.
					String s = exp instanceof Literal?((Literal)exp).stringValue():exp.toMdx();
					member.setProperty(memberProperties[i].getName(), s);
				}
			}
		}
		return this.exp;
	}
	
	public void createElement(SchemaReader schemaReader) throws OlapException {
		// Runs once: after the member or set exists, later calls return at once.
		if ((this.member != null) || (this.set != null))
			return;
		if (this.isMember()) {
			// Walks names down from the cube, taking each child that already exists; a missing
			// part becomes a new calculated member.
			OlapElement mdxElement = schemaReader.getCube();
			for (int i = 0; i < names.length; i++) {
				OlapElement parent = mdxElement;
				mdxElement = schemaReader.getElementChild(parent, names[i]);
				if (mdxElement == null) {
					Member parentMember = null;
					Level level;
					// Under a member, the new member goes on that member's child level with it as
					// parent. Otherwise it goes on the first level of the parent's hierarchy with
					// no parent member.
					if ((parent instanceof Member)) {
						parentMember = (Member) parent;
						level = parentMember.getLevel().getChildLevel();
					} else {
						Hierarchy hierarchy = parent.getHierarchy();
						if (hierarchy == null) {
							throw new OlapException("Mdx Calculated Hierarchy Error: "
									+ UniqueNameUtil.createUniqueName(names));
						}
						level = hierarchy.getLevels()[0];
					}
					// The new member keeps this formula, the caption property and the cache type.
					Member mdxMember = level.getHierarchy().createMember(parentMember, level,
							names[i], getCaption(), this, cacheType, false);
					Member anchorMember = null;
					// memberBefore takes precedence; memberAfter is read only when memberBefore is
					// absent.
					Exp expMemberBefore = getMemberProperty("memberBefore");
					if(expMemberBefore != null){
						String uniqueName = ((Literal)expMemberBefore).stringValue();
						uniqueName = UniqueNameUtil.convertToStandUniqueName(uniqueName);
						try{
							anchorMember = schemaReader.getMemberByUniqueName(uniqueName);
							// Only an anchor at depth 0 is used; a deeper anchor is dropped and
							// the member keeps its default ordinal.
							if((anchorMember.getDepth() != 0)){
								anchorMember = null;
							}
						}catch(OlapException e){
							e.printStackTrace();
						}
						// The ordinal is placed just beside the anchor's: an anchor at ordinal 4
						// gives 3.8, which sorts the member before it, while memberAfter gives
						// 4.2. A failed lookup leaves the anchor null, so nothing is reordered.
						if(anchorMember != null){
							((CalculatedMember) mdxMember).setOrdinal2(-0.2+anchorMember.getOrdinal());
						}
					}else{
						Exp expMemberAfter = getMemberProperty("memberAfter");
						if(expMemberAfter != null){
							String uniqueName = ((Literal)expMemberAfter).stringValue();
							uniqueName = UniqueNameUtil.convertToStandUniqueName(uniqueName);
							try{
								anchorMember = schemaReader.getMemberByUniqueName(uniqueName);
								if((anchorMember.getDepth() != 0)){
									anchorMember = null;
								}
							}catch(OlapException e){
							}
							if(anchorMember != null){
								((CalculatedMember) mdxMember).setOrdinal2(0.2+anchorMember.getOrdinal());
							}
						}
					}
					// The new member becomes the parent for any following names, so several
					// missing parts build a chain of calculated members.
					mdxElement = mdxMember;
				}
			}
			// The element reached by the last name becomes the member, even when it already
			// existed in the schema.
			member = (Member) mdxElement;
		} else if (type == 1){
			// A set formula gets a SetImpl named by its first name and still holding the
			// unresolved expression, which resolve later replaces. Cell calculations create
			// nothing here.
			set = new SetImpl(names[0], exp);
		}
	}

}
