/*
 * Turns MDX text into parse trees by running the Lexer over a StringReader and handing it to the
 * generated parser, then casting the parse result's value to Exp or MdxQuery. parseQuery adds a
 * resolve stage, calling afterParse with the connection, and opens a Stats item around each stage.
 * Failures are logged with the input text: an OlapException passes through unchanged, and any
 * other exception is wrapped in MdxParseException. The two report methods build messages from the
 * parser's error symbols.
 */
package kd.bos.algo.olap.mdx;

import java.io.Reader;
import java.io.StringReader;

import kd.bos.algo.olap.Connection;
import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.impl.Stats;
import java_cup.runtime.Symbol;

import org.apache.log4j.Logger;

/**
 * Help class to contain some  static methods;
 */
public class ParserHelp {
	private static Logger logger = Logger.getLogger(ParserHelp.class);

	public static Exp parseExpression(String expression)
			throws OlapException {
		try {
			Reader reader = new StringReader(expression);
			Lexer lexer = new Lexer(reader);
			parser p = new parser(lexer);
			Symbol parse_tree = p.parse();
			// The tree is the value of the start symbol; if the cast fails, the ClassCastException
			// reaches the general catch and comes out as MdxParseException.
			return (Exp) parse_tree.value;
		} 
		catch (OlapException e) {
			logger.info("Parse expression error:" + expression);
			throw e;
		} 
		catch (Exception e) {
			logger.info("Parse expression error:" + expression);
			throw new MdxParseException(e.getMessage(), e);
		}
	}

	public static MdxQuery parseQuery(Connection connection, String mdx, Stats stats) throws OlapException {
		long t1 = System.currentTimeMillis();
		try {
			Stats.StatItem item = stats.createStatItem("parse mdx");
			Reader reader = new StringReader(mdx);
			Lexer lexer = new Lexer(reader);
			parser p = new parser(lexer);
			Symbol parse_tree = p.parse();
			MdxQuery query = (MdxQuery) parse_tree.value;
			item.close();
			
			if( logger.isDebugEnabled() )	{
				logger.debug("parseQuery mdx 1 cost " + (System.currentTimeMillis() - t1) + "\n");
			}
			
			item = stats.createStatItem("resolve mdx");
			query.afterParse(connection);
			item.close();
			
			if( logger.isDebugEnabled() ) {
				// This is measured from the same t1 as the first message, so the figure covers
				// parsing plus resolution, not resolution alone.
				logger.debug("parseQuery mdx afterParser cost " + (System.currentTimeMillis() - t1) + "ms.mdx is\n"+mdx);
			}
			
			return query;
		} 
		catch (OlapException e) {
			logger.info("Parse mdx error:" + mdx);
			throw e;
		} 
		catch (Exception e) {
			logger.info("Parse mdx error:" + mdx);
			throw new MdxParseException(e.getMessage(), e);
		}
	}

	public static void report_error(String message, Object info) {
		logger.debug("MDX error," + message);
		if (info instanceof Symbol && ((Symbol) info).left != -1) {
			logger.debug("\nat location" + ((Symbol) info).left + '.');
		}
	}

	public static void report_fatal_error(String message, Object info)
			throws Exception {
		String err = "MDX syntax error," + message;
		// Adds one detail: the symbol's left position when it is not -1, otherwise "end of input"
		// when the symbol has no value, otherwise the unknown symbol's value. Info that is not a
		// symbol is appended through toString.
		if (info instanceof Symbol) {
			if (((Symbol) info).left != -1) {
				err = err + "\nat location:" + ((Symbol) info).left;
			} else if (((Symbol) info).value == null) {
				err = err + "\nat end of input.";
			} else {
				err = err + "\nunknown symbol\"" + ((Symbol) info).value + "\"";
			}
		} else {
			err = err + "\n" + info.toString();
		}
		logger.debug(err);
		throw new MdxParseException(err);
	}
}
