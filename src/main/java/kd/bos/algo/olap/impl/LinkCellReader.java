package kd.bos.algo.olap.impl;

import java.util.HashMap;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.ConstantCalc;

public class LinkCellReader {
    private final SchemaReader schemaReader;
    private final CubeEvaluateContext context;
    private final Evaluator evaluator;

    private final HashMap<String, Member> memberCache = new HashMap<>();

    public LinkCellReader(ConnectionImpl con) {
		this.schemaReader = con.getSchemaReader();
		this.context = con.getDatabase().getEvaluateContext();
		this.evaluator = context.createEvaluator();
	}


	public LinkCellReader(SchemaReader schemaReader, CubeEvaluateContext context) {
		this.schemaReader = schemaReader;
        this.context = context;
        this.evaluator = context.createEvaluator();
    }


    /**
     * Sets the evaluator's context from the carried members, then applies each override expression
     * in order so later overrides win. It then evaluates the current cell. Measures, and members
     * whose dimension is absent from this cube, are skipped. Each call starts from a child of the
     * default evaluator, so no call's members reach the next.
     */
    public Object get(Member[] carryMembers, String[] overideMembers) {
        Evaluator evaluator = this.evaluator.push();
        for (Member member : carryMembers) {
            if (!member.isMeasure() &&
                    schemaReader.getCube().getDimension(member.getDimension().getName()) != null) {
            	evaluator.setContext(schemaReader.getMemberByUniqueName(member.getUniqueName()));
            }
        }

        for (String memberExpr : overideMembers) {
            Member m = memberCache.get(memberExpr);
            if (m == null) {
                Exp exp = context.parseExpression(memberExpr, true);
                Calc calc = context.compileExpression(exp,  false);
                Object o = calc.evaluate(evaluator);
                if (!(o instanceof Member)) {
                    throw new OlapException("LinkValue " + memberExpr + " is not member.");
                }
                m = (Member)o;
                // Only constant expressions are cached, because other results may depend on the
                // current evaluator context.
                if (calc instanceof ConstantCalc) {
                    memberCache.put(memberExpr, m);
                }
            }
            evaluator.setContext(m);
        }

        return evaluator.evaluateCurrent();
    }
}
