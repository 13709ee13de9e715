/*
 * Virtual member named V$ALL_WITH_OTHER on the inner level. Its value is an Aggregate over the set
 * of the hierarchy's level 0 members plus its V$OTHER member. The caption comes from the
 * virtualAllNULLOTHERMemberCaption property, or else from the factory default. The expression is
 * built on first request and then cached.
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
import kd.bos.algo.olap.mdx.elementexp.MemberExpr;

class InnerMember_V$ALL_NULL_OTHER extends MemberImpl implements InnerMember {
	private Exp exp;

	public InnerMember_V$ALL_NULL_OTHER(HierarchyImpl hie) {
        level = hie.getInnerLevel();
        String s = (String) hie.getProperty("virtualAllNULLOTHERMemberCaption");
        if(s != null)
            caption = s;
        else
            caption = InnerMemberFactory.getCaption(getName());
	}

	/**
	 * Building the expression calls getInnerOtherMember, which creates and registers V$OTHER with
	 * a new global order if it does not exist yet.
	 */
	private Exp makeExp() throws OlapException {
	    //SYNTAX:Aggregate({Levels(0).Members, V$OTHER})
	    
		ExpResolver expResolver = new DelegatingExpResolver();
		Exp e;
		e = new FunCall("Levels", new Exp[] {
		        new HierarchyExpr(getHierarchy()),
		        Literal.create(0) }, Syntax.Method);
        e = e.resolve(expResolver);
		
		e = new FunCall("Members", new Exp[] { e }, Syntax.Property);
		e = e.resolve(expResolver);
		
        Exp otherExp = new MemberExpr(this.getHierarchy().getInnerOtherMember());
        // The braces call forms one set from the resolved level members and the V$OTHER member, so
        // Aggregate covers both.
        e = new FunCall("{}", new Exp[] { e, otherExp }, Syntax.Braces);
        e = e.resolve(expResolver);
        
		e = new FunCall("Aggregate", new Exp[] { e }, Syntax.Function);
		e = e.resolve(expResolver);
		return e;
	}
	
	public String getName() {
		return "V$ALL_WITH_OTHER";
	}

    public String getCaption() {
        return caption;
    }
    
	public boolean isInner() {
		return true;
	}
	
	public Exp getExpression() throws OlapException {
		if (exp == null) {
			exp = makeExp();
		}
		return exp;
	}
}
