/*
 * Entry point for querying a built cube. It parses and runs MDX, given either as text or as an
 * already parsed query, and each form has a plain overload and one that takes parameter lists. It
 * also exposes schema, metadata and cell readers, and it can link other connections under a name.
 */
package kd.bos.algo.olap;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.olap.mdx.CellReader;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.MdxQuery;
import kd.bos.algo.olap.mdx.SchemaReader;

public interface Connection {
	SchemaReader getSchemaReader();

	public CellReader getCellReader();

	SchemaReader getRemoteSchemaReader() throws OlapException;

	MetadataAPI getMetadataAPI();

	MdxResult executeMdxQuery(MdxQuery query) throws OlapException;

	MdxResult executeMdxQuery(MdxQuery query, List<String[]>[] parameters) throws OlapException;

	MdxResult executeMdxQuery(String mdx) throws OlapException;

	MdxResult executeMdxQuery(String mdx, List<String[]>[] parameters) throws OlapException;

	MdxQuery parseQuery(String mdx) throws OlapException;

	Exp parseExpression(String expression) throws OlapException;

	void close() throws OlapException;

	String getDefaultCubeName();

	void setLocale(Locale locale);

	Locale getLocale();

	String getId();

	void setId(String id);

	void addLink(String linkName, Connection con);

	Iterator<Cell> cellIterator();
}
