/*
 * Wraps another SchemaReader and forwards every call to it unchanged, passing the arguments as
 * given and returning its results or exceptions. A subclass can override single methods to change
 * one lookup, while every method it does not override still falls through to the wrapped reader.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.Cube;
import kd.bos.algo.olap.Hierarchy;
import kd.bos.algo.olap.Level;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.collection.IMemberList;
import kd.bos.algo.olap.mdx.calc.Calc;

public class DelegatingSchemaReader implements SchemaReader
{
    /**
     * The reader that every call goes to. It is protected, so an overriding method can still fall
     * back to it.
     */
    protected final SchemaReader schemaReader;

    /**
     * Package-private, so only code in this package can create or subclass the wrapper. The reader
     * is not checked for null, so a null reader fails only on the first forwarded call.
     */
    DelegatingSchemaReader(SchemaReader schemaReader)
    {
        this.schemaReader = schemaReader;
    }

    public IMemberList getHierarchyRootMembers(Hierarchy hierarchy) throws OlapException
    {
        // Root members come straight from the wrapped reader; no filtering or copying happens
        // here.
        return schemaReader.getHierarchyRootMembers(hierarchy);
    }

    public Member getMemberParent(Member member)
    {
        return schemaReader.getMemberParent(member);
    }

    public IMemberList getMemberChildren(Member member) throws OlapException
    {
        return schemaReader.getMemberChildren(member);
    }

    /**
     * The list overload is forwarded as its own call, not split into calls to the single-member
     * overload above. Overriding one of them therefore leaves the other untouched.
     */
    public IMemberList getMemberChildren(IMemberList members) throws OlapException
    {
        return schemaReader.getMemberChildren(members);
    }

    public int getMemberDepth(Member member)
    {
        return schemaReader.getMemberDepth(member);
    }

    /**
     * Cube-scoped lookups pass the cube through. The forms without a cube, getCube() and
     * getMemberByUniqueName(String), rely on whatever cube the wrapped reader holds.
     */
    public Member getCalculatedMember(Cube  cube,String uniqueName)
    {
        return schemaReader.getCalculatedMember(cube,uniqueName);
    }

    /**
     * n is passed as is; any check on its sign or range is left to the wrapped reader.
     */
    public Member getLeadMember(Member member, int n) throws OlapException
    {
        return schemaReader.getLeadMember(member, n);
    }

    public OlapElement getElementChild(OlapElement parent, String name) throws OlapException
    {
        return schemaReader.getElementChild(parent, name);
    }

    public IMemberList getLevelMembers(Level level) throws OlapException
    {
        return schemaReader.getLevelMembers(level);
    }

    public Member getHierarchyDefaultMember(Hierarchy hierarchy)
    {
        return schemaReader.getHierarchyDefaultMember(hierarchy);
    }

    public boolean isDrillable(Member member)
    {
        return schemaReader.isDrillable(member);
    }

    public Cube[] getCubes()
    {
        return schemaReader.getCubes();
    }

    public Member[] getCalculatedMembers(Cube cube, Hierarchy hierarchy)
    {
        return schemaReader.getCalculatedMembers(cube,hierarchy);
    }

    public Cube getCube(String name)
    {
        return schemaReader.getCube(name);
    }

    public Member getMemberByUniqueName(Cube cube,String uniqueName) throws OlapException
    {
        return schemaReader.getMemberByUniqueName(cube,uniqueName);
    }

    /**
     * parent, names and category go through untouched, and the names array is not copied here.
     */
    public OlapElement lookupCompound(OlapElement parent, String[] names, int category) throws OlapException
    {
        return schemaReader.lookupCompound(parent, names, category);
    }

    public int getLevelMemberCount(Level level) throws OlapException
    {
        return schemaReader.getLevelMemberCount(level);
    }

    public int getMemberCount(Hierarchy hierarchy) throws OlapException
    {
        return schemaReader.getMemberCount(hierarchy);
    }

    /**
     * Works through an output parameter: the wrapped reader adds the descendants to result, and
     * the before, self and after flags pass through unchanged.
     */
    public void getMemberDescendants(Member member, IMemberList result, Level level, boolean before, boolean self, boolean after) throws OlapException
    {
        schemaReader.getMemberDescendants(member, result, level, before, self, after);
    }

    /**
     * Also fills the caller's list instead of returning a new one.
     */
    public void getMemberRange(Level level, Member startMember, Member endMember, IMemberList list) throws OlapException
    {
        schemaReader.getMemberRange(level, startMember, endMember, list);
    }

    public IMemberList getHierarchyMembers(Hierarchy hierarchy, boolean hierarchize) throws OlapException
    {
        return schemaReader.getHierarchyMembers(hierarchy, hierarchize);
    }

    public Member[] getCalculatedMembers(Cube cube) throws OlapException
    {
        return schemaReader.getCalculatedMembers(cube);
    }

    public Cube getCube()
    {
        return schemaReader.getCube();
    }

    public Member getMemberByUniqueName(String uniqueName) throws OlapException
    {
        return schemaReader.getMemberByUniqueName(uniqueName);
    }

    /**
     * These three descendant variants each fill result and each forward to their own wrapped
     * method. None of them calls another, so overriding one changes only that variant.
     */
    public void getLeafDescendants(Member member, IMemberList result)throws OlapException{
    	 schemaReader.getLeafDescendants(member, result);
    }
    public void getNotLeafDescendants(Member member, IMemberList result)throws OlapException{
   	 schemaReader.getNotLeafDescendants(member, result);
   }
    
    public void getDescendants(Member member, IMemberList result)throws OlapException{
    	schemaReader.getDescendants(member, result);
    }
    
    /**
     * The expression is parsed by the wrapped reader itself, with the resolve flag passed
     * unchanged; compileExpression below does the same for the scalar flag.
     */
    public Exp parseExpression(String expression, boolean resolve)
    {
        return schemaReader.parseExpression(expression, resolve);
    }

    public Calc compileExpression(Exp exp, boolean scalar) throws OlapException{
        return schemaReader.compileExpression(exp, scalar);
    }

    public OlapElement lookupByName(String name){
        return schemaReader.lookupByName(name);
    }

    /**
     * CompoundId.resolve reaches this lookup through the resolver's schema reader for two-part ids
     * whose second part is a member reference.
     */
    public Member getMemberByName(String dimName, String memberName){
        return schemaReader.getMemberByName(dimName, memberName);
    }

}
