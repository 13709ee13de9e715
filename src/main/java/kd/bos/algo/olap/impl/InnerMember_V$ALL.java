/*
 * Virtual all member of a hierarchy, placed on the inner level. Its value is an Aggregate over the
 * members of the hierarchy's level 0. The caption comes from the virtualAllMemberCaption property,
 * or else from the factory's default caption for the name. The expression is built and resolved on
 * first request and then cached.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.InnerMember;
import kd.bos.algo.olap.InnerMemberFactory;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.DelegatingExpResolver;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.Literal;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.elementexp.HierarchyExpr;

class InnerMember_V$ALL extends MemberImpl implements InnerMember {
	private Exp exp;

	public InnerMember_V$ALL(HierarchyImpl hie) {
		level = hie.getInnerLevel();
		String s = (String) hie.getProperty("virtualAllMemberCaption");
		if(s != null)
		    caption = s;
		else
            caption = InnerMemberFactory.getCaption(getName());
	}

	/**
	 * Each FunCall is resolved before the next call wraps it, so every outer call is built on a
	 * resolved argument.
	 */
	private Exp makeExp() throws OlapException {
	    //SYNTAX:Aggregate(Levels(0).Members)
	    
		ExpResolver expResolver = new DelegatingExpResolver();
		Exp e;
		e = new FunCall("Levels", new Exp[] {
		        new HierarchyExpr(getHierarchy()),
		        Literal.create(0) }, Syntax.Method);
        e = e.resolve(expResolver);
		
		e = new FunCall("Members", new Exp[] { e }, Syntax.Property);
		e = e.resolve(expResolver);
		e = new FunCall("Aggregate", new Exp[] { e }, Syntax.Function);
		e = e.resolve(expResolver);
		return e;
	}
	
	public String getName() {
		return "V$ALL";
	}

	public String getCaption() {
	    return caption;
	}
	
	public boolean isInner() {
		return true;
	}

    public boolean isAll() {
        return true;
    }	
	
	public Exp getExpression() throws OlapException {
		if (exp == null) {
			exp = makeExp();
		}
		return exp;
	}
}
