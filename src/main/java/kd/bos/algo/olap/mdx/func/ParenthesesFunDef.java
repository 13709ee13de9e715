/*
 * Defines the MDX parentheses operator, which adds no work of its own. The result type is the
 * first argument's type, and compiling a call just compiles that first argument. Grouping
 * therefore changes only how an expression is parsed and printed.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.type.Type;

class ParenthesesFunDef extends FunDefBase {
    ParenthesesFunDef(int category) {
        super("()", "Parenthesis enclose an expression and indicate precedence.", Syntax.Parentheses, category,
                new int[] { category });

    }

    public void unparse(Exp[] args, StringBuilder sb) {
        // Any count other than one is printed comma-separated inside parentheses, so zero
        // arguments print as "()". A single argument is printed bare.
        if (args.length != 1) {
            ExpBase.unparseList(sb, args, "(", ",", ")");
        } else {
            args[0].unparse(sb);
        }
    }

    /**
     * Returns the type of the enclosed expression.
     */
    public Type getResultType(ExpResolver resolver, Exp[] args) {
        return args[0].getType();
    }

    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        return compiler.compile(call.getArg(0));
    }

}
