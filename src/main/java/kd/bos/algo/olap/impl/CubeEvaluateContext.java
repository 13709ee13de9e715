/*
 * Ties expression parsing, name resolution and compilation to one database's schema, and creates
 * evaluators positioned on the cube's first measure. The constructor builds the resolver and
 * compiler once, from the schema reader and the database's function table, and the compiler
 * resolves through that same resolver. Readers for linked connections are created on first request
 * and cached by link name.
 */
package kd.bos.algo.olap.impl;

import java.util.HashMap;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.Database;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.Evaluator;
import kd.bos.algo.olap.mdx.Exp;
import kd.bos.algo.olap.mdx.ParserHelp;
import kd.bos.algo.olap.mdx.SchemaReader;
import kd.bos.algo.olap.mdx.StackExpResolver;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.impl.BetterScalarExpCompiler;

public class CubeEvaluateContext
	implements
	  EvaluateContext
{
	private SchemaReader schemaReader;
	private BetterScalarExpCompiler compiler;
	private StackExpResolver resolver;
	private CubeImpl cube;
	private Database db;
	private HashMap<String,LinkCellReader> linkCellReaderMap;

	/**
	 * The schema reader's cube must be a CubeImpl, or the cast fails here.
	 */
	public CubeEvaluateContext(Database db)
	{
		this.db=db;
		this.schemaReader=db.getSchemaReader();
		this.cube=(CubeImpl)schemaReader.getCube();
		this.resolver=new StackExpResolver(getSchemaReader(),db.getUdfTable());
		compiler=new BetterScalarExpCompiler(resolver);
	}

	public SchemaReader getSchemaReader() {
		return schemaReader;
	}

	public Calc getCellCalculation(Evaluator evaluator) throws OlapException {
		return null;
	}

	/**
	 * With resolve false the parse tree is returned unresolved.
	 */
	public Exp parseExpression(String expression,boolean resolve)
	{
		Exp exp=ParserHelp.parseExpression(expression);
		return resolve?resolver.resolve(exp):exp;
	}

	/**
	 * Scalar requests go straight to the compiler; otherwise the expression compiles itself
	 * against the same compiler.
	 */
	public Calc compileExpression(Exp exp, boolean scalar) throws OlapException
	{			
		if(scalar)
		{
			return compiler.compileScalar(exp, false);
		}
		else
		{
			return exp.compile(compiler);
		}
	}

	public boolean hasFormulas() {
		return false;
	}

	/**
	 * The cube must have at least one measure, because index 0 is read.
	 */
	public Evaluator createEvaluator() {
		EvaluatorImpl evaluator=new EvaluatorImpl(this,cube,db.getCellReader());
		evaluator.setContext(cube.getMeasures()[0]);
		return evaluator;
	}
	
	/**
	 * The map is created on first use. The link connection is looked up on every call, but it is
	 * only used when no reader is cached for that name yet.
	 */
	public LinkCellReader getLinkCellReader(String linkName)
	{
		Connection linkConnection = db.getConnection().getLink(linkName);
		if (linkCellReaderMap == null)
			linkCellReaderMap = new HashMap<String, LinkCellReader>();
		LinkCellReader lcr = linkCellReaderMap.get(linkName);
		if (lcr == null)	
		{					
			lcr = new LinkCellReader((ConnectionImpl)linkConnection);			
			linkCellReaderMap.put(linkName, lcr);
		}
		return lcr;
	}
}
