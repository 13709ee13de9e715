/*
 * Collects cube metadata through a schema reader: weights, rollup members, named scopes, member
 * expressions, disable-calc lists and user-defined functions. Scopes are indexed by name and by
 * content string, so scopes with identical content share one instance, and scoped calcs attach to
 * that instance. Expressions are parsed, compiled and bound to their member at once. All accepted
 * expressions must sit in the one dimension fixed by the first. A LEAF expression on a non-leaf
 * member is recorded in ignoreMemberExpresions and otherwise skipped.
 */
package kd.bos.algo.olap.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.algo.olap.LeafFeature;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.MemberScope;
import kd.bos.algo.olap.MemberScopeBuilder;
import kd.bos.algo.olap.MetadataAPI;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.FunDef;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.UserDefineFunTable;
import kd.bos.algo.olap.mdx.calc.Calc;

/**
 * 元数据API
 *
 */
public class MetadataAPIImpl implements MetadataAPI{
	private SchemaReader schemaReader;
	/**
	 * Scopes by their own name.
	 */
	private HashMap<String,MemberScope> scopeMap = new HashMap<>();
	/**
	 * The first scope registered for each content string; equal-content scopes resolve to it.
	 */
	private HashMap<String,MemberScope> scopeMapByContent = new HashMap<>();
	/**
	 * The only dimension allowed to hold member expressions, fixed by the first accepted
	 * expression.
	 */
	private DimensionImpl calcDimension = null;
	private ArrayList<Member> rollupMembers;
	/**
	 * Text records of LEAF expressions skipped because their member is not a leaf.
	 */
	private ArrayList<String> ignoreMemberExpresions = new ArrayList<>();
	private List<String> disableCalcDimMembers; //默认不参与汇总
	
	/*
	 *{0:维度,1:成员}
	 */
	private List<String[]> disableCalcMembers; //默认不参与成员汇总
	
	
	private UserDefineFunTable udfTable;
	
	public MetadataAPIImpl(SchemaReader schemaReader){
		this.schemaReader = schemaReader;
		this.udfTable = new UserDefineFunTable();
		
	}
	
	public MemberScopeBuilder getMemberScopeBuilder(){
		return new ScopeBuilderImpl();
	}
	
	public void addMemberWeight(String uniqueName, int weight) {
		MemberImpl member = (MemberImpl)schemaReader.getMemberByUniqueName(uniqueName);
		member.setWeight(weight);
	}
	
	public void addMemberWeight(String uniqueName, BigDecimal weight) {
		MemberImpl member = (MemberImpl)schemaReader.getMemberByUniqueName(uniqueName);
		member.setWeight(weight);
	}
	
	/**
	 * Resolves the names in order and replaces any earlier list.
	 */
	public void setRollupMembers(List<String> memberUniqueNames){
		ArrayList<Member> members = new ArrayList<>();
		for (String uniqueName : memberUniqueNames){
			members.add(schemaReader.getMemberByUniqueName(uniqueName));
		}
		this.rollupMembers = members;
	}
	
	//暂存for saving metadata
	private ArrayList<Object[]> defaultMemberExpressions = new ArrayList<>();
	/**
	 * [uniqueName,expression,leafFeature]
	 */
	public void addDefaultMemberExpression(String uniqueName, String expression, LeafFeature leafFeature){
		MemberImpl member = (MemberImpl)schemaReader.getMemberByUniqueName(uniqueName);
		// Parsing happens before the leaf check, so a malformed expression throws even when it
		// would be skipped.
		Exp exp = schemaReader.parseExpression(expression, true);
		if (LeafFeature.LEAF == leafFeature && !member.isLeaf()) {
			ignoreMemberExpresions.add("member="+uniqueName+",expression="+expression);
			return;
		}
		// Kept as [uniqueName, expression, leafFeature].
		defaultMemberExpressions.add(new Object[]{uniqueName,expression,leafFeature});
		member.setExpression(exp,leafFeature);
		Calc calc = schemaReader.compileExpression(exp, true);
		member.setCalc(calc);
		member.setHasData(true);
		DimensionImpl dim = (DimensionImpl)member.getDimension();
		if (this.calcDimension == null){
			this.calcDimension = dim;
		}else if (this.calcDimension != dim){
			throw new OlapException("Olap support one dimension has member expression.");
		}
		// Registers the member in the dimension's list for its leaf feature; any other value
		// registers it nowhere.
		switch(leafFeature) {
		case ALL:
			dim.putCalcMemberOfAll(member);
			break;
		case LEAF:
			dim.putCalcMemberOfLeaf(member);
			break;
		case NOTLEAF:
			dim.putCalcMemberOfNotLeaf(member);
			break;
		default:
			break;
		}
	}

	//暂存for saving metadata
	private ArrayList<Object[]> scopedMemberExpressions = new ArrayList<>();
	/**
	 * [uniqueName,scopeName,expression,leafFeature]
	 */
	public void addScopedMemberExpression(String uniqueName, String scopeName, String expression, LeafFeature leafFeature){
		MemberScopeImpl scope = (MemberScopeImpl)scopeMap.get(scopeName);
		if (scope == null)
			throw new OlapException("Scope not found: " + scopeName);
		// Swaps the named scope for the shared instance with the same content. For example, scopes
		// A and B with equal pairs both resolve to whichever was registered first.
		MemberScopeImpl sharedScope = (MemberScopeImpl)scopeMapByContent.get(scope.getContentString());
		if (sharedScope == null)
			throw new OlapException("Scope not found by content: " + scopeName);
		scope = sharedScope;
		MemberImpl member = (MemberImpl)schemaReader.getMemberByUniqueName(uniqueName);
		Exp exp = schemaReader.parseExpression(expression, true);
		// Here compilation also precedes the leaf check, so a compile error throws even for a
		// skipped expression.
		Calc calc = schemaReader.compileExpression(exp, true);
		if (LeafFeature.LEAF == leafFeature && !member.isLeaf()) {
			ignoreMemberExpresions.add("member="+uniqueName+",scope="+scopeName+",expression="+expression);
			return;
		}
		// Stores the shared scope's name, which can differ from scopeName.
		scopedMemberExpressions.add(new Object[]{uniqueName,scope.getName(),expression,leafFeature});
		member.addScopedCalc(scope, calc, leafFeature);
		member.setHasData(true);
		DimensionImpl dim = (DimensionImpl)member.getDimension();
		if (this.calcDimension == null){
			this.calcDimension = dim;
		}else if (this.calcDimension != dim){
			throw new OlapException("Olap support one dimension has member expression.");
		}
		switch(leafFeature) {
		case ALL:
			dim.putCalcMemberOfAll(member);
			break;
		case LEAF:
			dim.putCalcMemberOfLeaf(member);
			break;
		case NOTLEAF:
			dim.putCalcMemberOfNotLeaf(member);
			break;
		default:
			break;
		}
	}


	public void addMemberSope(MemberScope scope) {
		// On a duplicate name the existing scope is kept and this throws.
		if (scopeMap.putIfAbsent(scope.getName(), scope) != null)
			throw new OlapException("scope "+scope.getName()+" already exists.");
		String content = ((MemberScopeImpl)scope).getContentString();
		// Content is registered only when no scope with that content exists yet.
		if (!scopeMapByContent.containsKey(content))
			scopeMapByContent.put(content, scope);
	}
	
	
	/**
	 * Adding a pair changes the content string, so the old content key is removed first, when it
	 * is this scope's, and the new one registered.
	 */
	public void addMemberScope(String name, String dimension, String expression) {
		MemberScope scope = scopeMap.get(name);
		if (scope == null){
			scope = new MemberScopeImpl(name);
			scopeMap.put(scope.getName(), scope);	
			((MemberScopeImpl)scope).addPair(dimension, expression);
	        String content = ((MemberScopeImpl)scope).getContentString();
	        if (!scopeMapByContent.containsKey(content)){
	        	scopeMapByContent.put(content, scope);
	        }	
		}else{
			MemberScopeImpl scopeImpl =(MemberScopeImpl)scope;
			// The two-argument remove only removes the key when it maps to this scope, so a key
			// owned by another scope with the same earlier content stays.
			scopeMapByContent.remove(scopeImpl.getContentString(), scopeImpl);
			scopeImpl.addPair(dimension, expression);
	        String content = scopeImpl.getContentString();
	        if (!scopeMapByContent.containsKey(content)){
	        	scopeMapByContent.put(content, scope);
	        }
		}
		
	}
	
	/**
	 * Null until setRollupMembers has been called.
	 */
	public List<Member> getRollupMembers(){
		return rollupMembers;
	}


	public List<String> getDisableCalcDimMembers() {
		return disableCalcDimMembers;
	}


	public void setDisableCalcDimMembers(List<String> disableCalcDimMembers) {
		this.disableCalcDimMembers = disableCalcDimMembers;
	}
	
	public List<String[]> getDisableCalcMembers() {
		return disableCalcMembers;
	}


	public void setDisableCalcMembers(List<String[]> disableCalcMembers) {
		this.disableCalcMembers = disableCalcMembers;
	}
	
	
	public UserDefineFunTable getUdfTable() {
		return udfTable;
	}


	public void addFunDef(FunDef funDef) {
		udfTable.define(funDef);
	}
	
	
}
