/*
 * Resolution contract. It supplies the schema reader and the user-defined function table, maps an
 * expression to its resolved form, and resolves properties, axes and formulas in place.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

/**
 * Used to resolve expressions.
 *
 */
public interface ExpResolver{
	
    SchemaReader getSchemaReader();

    UserDefineFunTable getUdfTable();
    
    Exp resolve(Exp exp) throws OlapException;
    
    void resolve(MemberProperty memberProperty) throws OlapException;

    void resolve(DimensionProperty dimensionProperty) throws OlapException;

    void resolve(QueryAxis axis) throws OlapException;

    void resolve(Formula formula) throws OlapException;
}
