package kd.bos.algo.olap.mdx;

import java.math.BigDecimal;

import java_cup.runtime.Symbol;

/**
 * Tokenizer of MDX. Keywords ignore case; function, property and axis names arrive as ID.
 * Quoted and key identifiers keep their quotes and '&', which CompoundId strips itself.
 */
%%

%public
%class Yylex
%cup
%char
%unicode
%caseless

%{
	public Yylex(java.io.InputStream in) {
		this(new java.io.InputStreamReader(in));
	}

	private Symbol symbol(int type, Object value) {
		return new Symbol(type, (int) yychar, (int) (yychar + yylength()), value);
	}

	/**
	 * Drops the enclosing quotes and turns a doubled quote into a single one.
	 */
	private String unquote(char quote) {
		String s = yytext();
		s = s.substring(1, s.length() - 1);
		return s.replace(new String(new char[] { quote, quote }), String.valueOf(quote));
	}

	/**
	 * An integer is an Integer, or a BigDecimal when it does not fit.
	 */
	private Number integer() {
		String s = yytext();
		try {
			return Integer.valueOf(s);
		} catch (NumberFormatException e) {
			return new BigDecimal(s);
		}
	}
%}

WhiteSpace = [ \t\r\n\f]+
Id = [:jletter:][:jletterdigit:]*
QuotedId = \[[^\]]*\] | `[^`]*`
KeyId = & ({Id} | {QuotedId} | [0-9]+)
SingleQuoted = ' ([^'] | '')* '
DoubleQuoted = \" ([^\"] | \"\")* \"
Integer = [0-9]+
Decimal = ([0-9]+ | [0-9]* \. [0-9]+) ([eE] [+-]? [0-9]+)?

%%

"SELECT"        { return symbol(sym.SELECT, yytext()); }
"FROM"          { return symbol(sym.FROM, yytext()); }
"WHERE"         { return symbol(sym.WHERE, yytext()); }
"WITH"          { return symbol(sym.WITH, yytext()); }
"MEMBER"        { return symbol(sym.MEMBER, yytext()); }
"SET"           { return symbol(sym.SET, yytext()); }
"CELL"          { return symbol(sym.CELL, yytext()); }
"CALCULATION"   { return symbol(sym.CALCULATION, yytext()); }
"FOR"           { return symbol(sym.FOR, yytext()); }
"AS"            { return symbol(sym.AS, yytext()); }
"ON"            { return symbol(sym.ON, yytext()); }
"NON"           { return symbol(sym.NON, yytext()); }
"EMPTY"         { return symbol(sym.EMPTY, yytext()); }
"FACT"          { return symbol(sym.FACT, yytext()); }
"DIMENSION"     { return symbol(sym.DIMENSION, yytext()); }
"PROPERTIES"    { return symbol(sym.PROPERTIES, yytext()); }
"CACHE"         { return symbol(sym.CACHE, yytext()); }
"RECURSIVE"     { return symbol(sym.RECURSIVE, yytext()); }
"CASE"          { return symbol(sym.CASE, yytext()); }
"WHEN"          { return symbol(sym.WHEN, yytext()); }
"THEN"          { return symbol(sym.THEN, yytext()); }
"ELSE"          { return symbol(sym.ELSE, yytext()); }
"END"           { return symbol(sym.END, yytext()); }
"AND"           { return symbol(sym.AND, yytext()); }
"OR"            { return symbol(sym.OR, yytext()); }
"XOR"           { return symbol(sym.XOR, yytext()); }
"NOT"           { return symbol(sym.NOT, yytext()); }
"IS"            { return symbol(sym.IS, yytext()); }
"NULL"          { return symbol(sym.NULL, yytext()); }

{Id}            { return symbol(sym.ID, yytext()); }
{QuotedId}      { return symbol(sym.QUOTED_ID, yytext()); }
{KeyId}         { return symbol(sym.KEY_ID, yytext()); }
{SingleQuoted}  { return symbol(sym.STRING, unquote('\'')); }
{DoubleQuoted}  { return symbol(sym.STRING, unquote('"')); }
{Integer}       { return symbol(sym.NUMBER, integer()); }
{Decimal}       { return symbol(sym.NUMBER, new BigDecimal(yytext())); }

"."             { return symbol(sym.DOT, yytext()); }
","             { return symbol(sym.COMMA, yytext()); }
"("             { return symbol(sym.LPAREN, yytext()); }
")"             { return symbol(sym.RPAREN, yytext()); }
"{"             { return symbol(sym.LBRACE, yytext()); }
"}"             { return symbol(sym.RBRACE, yytext()); }
":"             { return symbol(sym.COLON, yytext()); }
"+"             { return symbol(sym.PLUS, yytext()); }
"-"             { return symbol(sym.MINUS, yytext()); }
"*"             { return symbol(sym.ASTERISK, yytext()); }
"/"             { return symbol(sym.SOLIDUS, yytext()); }
"||"            { return symbol(sym.CONCAT, yytext()); }
"="             { return symbol(sym.EQ, yytext()); }
"<>"            { return symbol(sym.NE, yytext()); }
"<"             { return symbol(sym.LT, yytext()); }
"<="            { return symbol(sym.LE, yytext()); }
">"             { return symbol(sym.GT, yytext()); }
">="            { return symbol(sym.GE, yytext()); }

{WhiteSpace}    { }

/* no position, so ParserHelp.report_fatal_error names the symbol */
[^]             { return new Symbol(sym.UNKNOWN, yytext()); }
