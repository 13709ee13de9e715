package kd.bos.algo.olap.mdx;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

import kd.bos.algo.olap.OlapElement;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * Parse tree node representing an identifier with one or more parts.
 * Parts are delimited by '.' and may be quoted with '[' ... ']'.
 */
public class CompoundId extends ExpBase
{
	private static final long serialVersionUID = 1090901463536428209L;
	
	
	
	/**
	 * One part of a compound identifier with its quoting removed; isKey marks a part written with
	 * a leading '&'.
	 */
	private static class NamePart implements Serializable{
		private static final long serialVersionUID = -7887871473708983625L;
        private  String name;
        private  boolean isKey;
        private  boolean isMemberRef;

        protected NamePart(String name, boolean isKey, boolean isMemberRef) {
            // The name is trimmed first so that the '&' and bracket checks below see the real
            // first character.
            name = name.trim();
            if (isKey) {
                // Drops the leading '&' of a key part, so "&[1]" is then unquoted to "1".
                name = name.substring(1, name.length());
            }
            if (name.startsWith("[") || name.startsWith("`")){
                // Drops the first and last character once; "[Sales]" and "`Sales`" both become
                // "Sales". The last character is not checked.
                name = name.substring(1, name.length() - 1);
			}
            this.name = name;
            this.isKey = isKey;
            this.isMemberRef = isMemberRef;
        }
    }

    private ArrayList<NamePart> names = new ArrayList<NamePart>();

    public CompoundId(String name, boolean isKey) {
        names.add(new NamePart(name, isKey, false));
    }

    public CompoundId(String name, boolean isKey, boolean isMemberRef) {
        names.add(new NamePart(name, isKey, isMemberRef));
    }

    public CompoundId(String name) {
        this(name, false);
    }

    /**
     * Creates a compound id.
     */
    public CompoundId(String [] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            append(names[i]);
        }
    }

    /**
     * Adds a part to this compound id.
     *
     * @param name Name of part to be appended
     * @param isKey Whether identifier is a key
     */
    public void append(String name, boolean isKey)
    {
        names.add(new NamePart(name, isKey, false));
    }

    public void append(String name, boolean isKey, boolean isMemberRef)
    {
        names.add(new NamePart(name, isKey, isMemberRef));
    }

    /**
     * Adds a part to this compound id.
     *
     * @param name Name of part to be appended
     */
    public void append(String name)
    {
        names.add(new NamePart(name, false, false));
    }

    /**
     * Converts this compound id into an array of strings.
     *
     * <p>For example,<code>[foo].[bar].baz</code> is converted to the array <code>{"foo", "bar", "baz"}</code>.</p>
     */
    public String [] toStringArray()
    {
        String [] ret = new String [names.size()];
        int i = 0;
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            NamePart np = (NamePart) iter.next();
            ret[i++] = np.name;
        }
        return ret;
    }

    /**
     * Only used internally by {@link #clone()}.
     */
    private CompoundId()
    {
    }

    /**
     * Copies every part with its key and member-ref flags; the copy shares no list with the
     * original.
     */
    public Object clone()
    {
        CompoundId cloned = new CompoundId();
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            NamePart np = (NamePart) iter.next();
            cloned.append(np.name, np.isKey, np.isMemberRef);
        }
        return cloned;
    }

    /**
     * Returns category 0 for every identifier before it is resolved.
     */
    public int getCategory()
    {
        return 0;
    }

    public Exp resolve(ExpResolver resolver) throws OlapException
    {
        int size = names.size();
        // A single part naming a reserved word becomes a literal: NULL becomes a null literal,
        // anything else an upper-cased symbol.
        if (size == 1)
        {
            String s = (names.get(0)).name;
            if (FunTable.instance.isReserved(s))
            {
                if (s.equalsIgnoreCase("NULL"))
                    return Literal.createNull();
                else
                    return Literal.createSymbol(s.toUpperCase());
            }
        }
        else if (size == 2 && names.get(1).isMemberRef)
        {
            OlapElement e = resolver.getSchemaReader().getMemberByName(names.get(0).name, names.get(1).name);
            return SchemaLookup.createExpr(e);
        }
        // Every other shape is resolved as a full path through the schema.
        OlapElement e = SchemaLookup.lookup(resolver.getSchemaReader(), toStringArray());
        return SchemaLookup.createExpr(e);
    }

    /**
     * Throws, because the type is known only after resolve.
     */
    public Type getType()
    {
        throw new UnsupportedOperationException();
    }

    public void unparse(StringBuilder sb)
    {
        boolean isFollow = false;
        for (Iterator iter = names.iterator(); iter.hasNext();)
        {
            NamePart np = (NamePart) iter.next();
            if (isFollow)
            {
                sb.append(".");
            }
            isFollow = true;
            if (np.isKey)
            {
                sb.append("&");
            }
            // Each part is written in backquotes, so "a.b" unparses as `a`.`b`, and a key part as
            // &`name`.
            sb.append("`").append(np.name).append("`");
        }
    }
}
