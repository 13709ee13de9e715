/*
 * A do-nothing ExpResolver: expressions come back unchanged, the property, axis and formula
 * resolve calls do nothing, and the schema reader and UDF table are null.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

public class DelegatingExpResolver implements ExpResolver
{

    public DelegatingExpResolver()
    {
    }

    public MdxQuery getQuery()
    {
        // There is no query to hand out, so any caller of getQuery fails here.
        throw new UnsupportedOperationException();
    }

    public Exp resolve(Exp exp)
    {
        return exp;
    }

    public void resolve(MemberProperty memberProperty)
    {
    }

    public void resolve(QueryAxis axis)
    {
    }

    public void resolve(Formula formula)
    {
    }

    public void resolve(DimensionProperty dimensionProperty) throws OlapException
    {
    }

    public SchemaReader getSchemaReader()
    {
        return null;
    }

    public UserDefineFunTable getUdfTable()
    {
    	return null;
    }
}
