/*
 * Compiles a descendants call by compiling its first argument as a member. That member calc is
 * passed to SimpleDescendantsCalc together with the self flag fixed at construction. No other
 * argument is compiled here.
 */
package kd.bos.algo.olap.mdx.func;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.FunCall;
import kd.bos.algo.olap.mdx.FunDefBase;
import kd.bos.algo.olap.mdx.FuncResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.calc.MemberCalc;
import kd.bos.algo.olap.mdx.calc.impl.func.SimpleDescendantsCalc;

public class SimpleDescendantsFunDef extends FunDefBase {
    /**
     * Set once per definition and forwarded unchanged to every calc this definition compiles.
     */
    private final boolean self;

    public SimpleDescendantsFunDef(FuncResolver resolver, int returnCategory, int[] argCategorys, boolean self) {
        super(resolver, returnCategory, argCategorys);
        this.self = self;
    }

    @Override
    public Calc compileCall(FunCall call, ExpCompiler compiler) throws OlapException {
        MemberCalc memberCalc = compiler.compileMember(call.getArg(0));
        return new SimpleDescendantsCalc(call, memberCalc, self);
    }

}
