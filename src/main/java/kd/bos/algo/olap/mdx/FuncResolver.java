package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.IntHolder;

/**
 * 函数解析器，不同的函数可以公用。这样可以省略一些重复代码。
 */
public interface FuncResolver {

    /**
     * Gets the name of the function
     */
    public String getName();

    /**
     * Gets the description of the function.
     */
    public String getDescription();

    /**
     * Returns the syntactic type of this function.
     */
    public Syntax getSyntax();

    /**
     * Finds an implementation, or returns <code>null</code>.
     * 
     * @param args Types of arguments
     * @param conversionCount [in/out] Number of conversions needed to call this function. On entry, the count must have a
     *            valid value. If we match this function, we add to the number of conversions; for example if there are 2
     *            conversions we add 2; if there are no conversions we don't modify the number.
     * @return a {@link FunDef} if found, or null if not
     * @throws OlapException 
     */
    public FunDef resolve(Exp[] args, IntHolder conversionCount)
            throws OlapException;

    /**
     * Returns an array of words used by this function. If any of these words is used as an identifier in the MDX
     * statement, it must be enclosed in quotes.
     */
    public String[] getReservedWords();

}
