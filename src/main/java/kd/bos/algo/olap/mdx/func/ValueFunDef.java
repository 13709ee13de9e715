/*
 * Defines the MDX Value function, which returns a value read at the tuple formed by its member
 * arguments. Each argument is compiled as a member. At evaluation the members are pushed onto the
 * evaluator, and the current value is read from the evaluator that push returns. The declared
 * result type is always numeric, whatever the arguments.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.Syntax;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.AbstractCalc;
import kd.bos.algo.olap.mdx.type.NumericType;
import kd.bos.algo.olap.mdx.type.Type;

class ValueFunDef extends FunDefBase {

    ValueFunDef(int[] argCategorys) {
        super("Value", "return the value of the tuple consisted of arguments.", Syntax.Function, 7, argCategorys);
    }
    
    public void unparse(Exp[] args, StringBuilder sb) {
        ExpBase.unparseList(sb, args, "(", ", ", ")");
    }
    
    public Type getResultType(ExpResolver resolver, Exp[] args) {
        return new NumericType();
    }
    
    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        int argCount = call.getArgCount();
        // Arguments are compiled once, when the call is compiled. The array is captured by the
        // anonymous calc and also exposed through getCalcs.
        final MemberCalc[] calcs = new MemberCalc[argCount];
        for(int i=0;i<argCount;i++) {
            calcs[i] = compiler.compileMember(call.getArg(i));
        }
        return new AbstractCalc(call) {
            public Object evaluate(Evaluator evaluator) throws OlapException {
                Member[] members = new Member[calcs.length];
                for (int i = 0; i < calcs.length; i++) {
                    members[i] = calcs[i].evaluateMember(evaluator);
                    // A single null member makes the whole result null, skipping the push and the
                    // evaluation. For example, Value(a, b) returns null when b evaluates to a null
                    // member, even if a is valid.
                    if (members[i].isNull()) {
                        return null;
                    }
                }
                // The lookup runs on the evaluator returned by push, not on the one passed in.
                Evaluator evaluator2 = evaluator.push(members);
                return evaluator2.evaluateCurrent();
            }
            
            public Calc[] getCalcs() {
                return calcs;
            }
        };
    }
}
