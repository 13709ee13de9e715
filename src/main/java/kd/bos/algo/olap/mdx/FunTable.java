package kd.bos.algo.olap.mdx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.func.BaseFunFactory;
import kd.bos.algo.olap.util.IntHolder;

/**
 * Table of available functions and their physical implementations.
 */
public class FunTable {

    // ~ Static fields/initializers =============================================
    // singleton
    public static FunTable instance = new FunTable();

    // ~ Instance fields ========================================================

    private final List resolvers = new ArrayList();
    /**
     * Stored upper-cased, so lookups ignore case; a function may add its own words through
     * getReservedWords.
     */
    private final HashSet reservedWords = new HashSet();

    /**
     * Words which can be used to specify the property of a member.
     */
    private final HashSet propertyWords = new HashSet();

    /**
     * Key is the upper-cased name plus "$" plus the syntax, so "sum" as a function and "Sum" as a
     * property land in different lists.
     */
    private HashMap<String, ArrayList<FuncResolver>> mapNameToResolvers = new HashMap<String, ArrayList<FuncResolver>>();

    // 函数工厂
    private FunFactory[] funFactorys = new FunFactory[] {
        new BaseFunFactory(this),
    };

    // ~ Constructors ==========================================================

    private FunTable() {
        // Runs during static initialisation of the singleton, so every factory is called while the
        // table is still being built.
        init();
    }

    // ~ Instance methods ======================================================

    private void init() {
        // NULL is reserved before any factory runs, whatever the factories register.
        defineReserved("NULL");

        // load from factorys;
        for (int i = 0; i < funFactorys.length; i++) {
            // Factories call back into define, which only appends to resolvers; the name map is
            // built afterwards, so resolvers added after init are never found by getDef.
            funFactorys[i].defineFunctions();
        }

        int n = resolvers.size();
        for (int i = 0; i < n; i++) {
            FuncResolver resolver = (FuncResolver)resolvers.get(i);
            // Same name and syntax with different resolvers (overloads) share one list, kept in
            // registration order.
            String key = makeResolverKey(resolver.getName(), resolver.getSyntax());
            ArrayList<FuncResolver> list = mapNameToResolvers.get(key);
            if (list == null) {
                list = new ArrayList<FuncResolver>();
                mapNameToResolvers.put(key, list);
            }
            list.add(resolver);
        }
    }

    protected void define(FunDef funDef) {
        define(new SimpleFuncResolver(funDef));
    }

    protected void define(FuncResolver resolver) {
        // Property-syntax functions also make their name usable as a member property word.
        if (resolver.getSyntax() == Syntax.Property) {
            defineProperty(resolver.getName());
        }
        resolvers.add(resolver);

        String[] reservedWords = resolver.getReservedWords();
        // getReservedWords must not return null, or this loop throws.
        for (int i = 0; i < reservedWords.length; i++) {
            String reservedWord = reservedWords[i];
            defineReserved(reservedWord);
        }
    }

    /**
     * Returns true if the string is a reserved word.
     */
    public boolean isReserved(String s) {
        return reservedWords.contains(s.toUpperCase());
    }

    /**
     * Defines a word as a reserved word. The character case is not significant.
     */
    protected void defineReserved(String s) {
        reservedWords.add(s.toUpperCase());
    }

    /**
     * Returns whether a string can be used to specify a member property. The character case is not significant.
     */
    public boolean isProperty(String s) {
        return propertyWords.contains(s.toUpperCase());
    }

    /**
     * Defines a word as a property. The character case is not significant.
     */
    protected void defineProperty(String s) {
        propertyWords.add(s.toUpperCase());
    }

    private static String makeResolverKey(String name, Syntax syntax) {
        // Example: name "Sum" with a function syntax gives "SUM$" followed by that syntax's string
        // form.
        return name.toUpperCase() + "$" + syntax;
    }

    /**
     * Finds an implementation for a call.
     * 
     * @throws OlapException if no function or more than one equally good function matches
     */
    public FunDef getDef(FunCall call) throws OlapException {
        // The function name is matched case-insensitively through the upper-cased key.
        String key = makeResolverKey(call.getFunction(), call.getSyntax());
        ArrayList<FuncResolver> resolvers = mapNameToResolvers.get(key);
        if (resolvers == null || resolvers.isEmpty()) {
            throw new FunctionException("function " + call.toMdx() + " not exist.");
        }
        IntHolder conversionCount = new IntHolder(0);
        // Each resolver starts its count at zero; the one needing the fewest argument conversions
        // wins.
        int minConversions = Integer.MAX_VALUE;
        int matchCount = 0;
        FunDef matchDef = null;
        for (FuncResolver resolver : resolvers) {
            // Reset per resolver because resolve only adds to the count.
            conversionCount.value = 0;
            FunDef def = resolver.resolve(call.getArgs(), conversionCount);
            if (def != null) {
                int conversions = conversionCount.value;
                if (conversions < minConversions) {
                    // best so far
                    minConversions = conversions;
                    // A strictly better match resets the tie count, so earlier ties with more
                    // conversions no longer matter.
                    matchCount = 1;
                    matchDef = def;
                } else if (conversions == minConversions) {
                    // a match, but we have to have exactly one best match
                    ++matchCount;
                }
            }
        }

        // Exactly one resolver at the lowest conversion count is required; two resolvers both
        // needing, say, 1 conversion fail as ambiguous.
        switch (matchCount) {
        case 0:
            // not found
            throw new FunctionException("function " + call.toMdx() + " not exist.");
        case 1:
            return matchDef;
        default:
            // ambiguous
            throw new FunctionException(
                    "function " + call.toMdx() + " is ambiguous, multiple functions matched.");
        }
    }
}
