package kd.bos.algo.olap.mdx;

/**
 * Base for a group of function definitions that registers each one into a shared FunTable when
 * defineFunctions runs.
 */
public abstract class FunFactory {
    FunTable funTable;

    public FunFactory(FunTable funTable) {
        this.funTable = funTable;
    }

    // ~ Instance methods ======================================================

    protected void define(FunDef funDef) {
        // A bare FunDef is wrapped by the table in a single-signature resolver, so it is looked up
        // the same way as a FuncResolver.
        funTable.define(funDef);
    }

    protected void define(FuncResolver funcResolver) {
        funTable.define(funcResolver);
    }

    /**
     * Defines the set of functions included in a factory.
     */
    public abstract void defineFunctions();

}
