/*
 * Pairs a property name with the expression that gives its value, as a node in the query-object
 * tree. It renders itself as "name = expression" and deep-copies its expression on clone. It
 * exposes that expression as its only child, so replaceChild and resolution through an ExpResolver
 * swap it in place. The static lookups search a property array by name, ignoring case.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.util.Util;

public class MemberProperty extends QueryObject {

    private static final long serialVersionUID = -2934220777005273384L;
    private String name;
    private Exp exp;

    /**
     * Creates a <code>MemberProperty</code>.
     */
    public MemberProperty(String name, Exp exp) {
        this.name = name;
        this.exp = exp;
    }

    /**
     * Returns the expression which defines the value of this property.
     */
    public Exp getExp() {
        return this.exp;
    }

    /**
     * Returns the name of this property.
     */
    public String getName() {
        return this.name;
    }

    /* Overrides {@link QueryObject#toMdx} */
    public String toMdx() {
        // Example: name "Color" with an expression rendering as 'Red' yields Color = 'Red'.
        String str = name;
        str += " = ";
        str += exp.toMdx();
        return str;
    }

    /* Overrides {@link QueryObject#clone} */
    public Object clone() {
        return new MemberProperty(name, (Exp)exp.clone());
    }

    /**
     * Replaces the stored expression with the resolver's result, so getExp returns the resolved
     * form only after this call.
     */
    void resolve(ExpResolver resolver) throws OlapException {
        this.exp = resolver.resolve(exp);
    }

    public Object[] getChildren() {
        return new Exp[] {
            exp
        };
    }

    public void replaceChild(final int ordinal, QueryObject with) {
        // Ordinal 0 is the only valid child index, matching getChildren.
        Util.assertTrue(ordinal == 0);
        this.exp = (Exp)with;
    }

    /**
     * Returns the expression defining the property named <code>name</code> in a list of MemberProperties.
     */
    static Exp get(MemberProperty[] properties, String name) {
        for (int i = 0; i < properties.length; i++) {
            if (properties[i].name.equalsIgnoreCase(name)) {
                return properties[i].exp;
            }
        }
        return null;
    }

    /**
     * Properties are scanned in array order, so the first property matching any of the names wins,
     * not the first name in the list.
     */
    static Exp get(MemberProperty[] properties, String[] names) {
        for (int i = 0; i < properties.length; i++) {
            for (int j = 0; j < names.length; j++) {
                if (properties[i].name.equalsIgnoreCase(names[j])) {
                    return properties[i].exp;
                }
            }
        }
        return null;
    }
}
