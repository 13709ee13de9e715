/*
 * Defines the MDX brace set constructor, which merges its arguments into one set. Type checking
 * strips any set wrapper from each argument's type and requires every later argument to be
 * union-compatible with the first. The result is the first argument's stripped type wrapped in a
 * SetType. Compilation hands all arguments to SetCalc.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ExpBase;
import kd.bos.algo.olap.mdx.ExpResolver;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.impl.func.SetCalc;
import kd.bos.algo.olap.mdx.type.MemberType;
import kd.bos.algo.olap.mdx.type.SetType;
import kd.bos.algo.olap.mdx.type.Type;
import kd.bos.algo.olap.mdx.type.TypeUtil;

class SetFunDef extends FunDefBase {
    SetFunDef(FuncResolver resolver, int[] argCategorys) {
        super(resolver, 8, argCategorys);
    }

    @Override
    public void unparse(Exp[] args, StringBuilder sb) {
        ExpBase.unparseList(sb, args, "{", ", ", "}");
    }

    @Override
    public Type getResultType(ExpResolver resolver, Exp[] args) throws OlapException {
        Type type = null;
        if (args.length == 0) {
            // An empty list such as {} gets, as its element type, a MemberType built with all-null
            // arguments.
            type = new MemberType(null, null, null);
        } else {
            for (int i = 0; i < args.length; i++) {
                Exp arg = args[i];
                Type argType = arg.getType();
                // The comparison uses each type after TypeUtil.stripSetType, not the argument's
                // raw type.
                argType = TypeUtil.stripSetType(argType);
                if (i == 0) {
                    type = argType;
                } else if (!TypeUtil.isUnionCompatible(type, argType)) {
                    throw new OlapException("Union types are not compatible,the tuple structure must be same.");
                }
            }
        }
        return new SetType(type);
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        Exp[] args = call.getArgs();
        return new SetCalc(call, args, compiler);
    }

}
