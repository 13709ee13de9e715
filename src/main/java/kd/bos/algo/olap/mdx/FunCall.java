package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.mdx.calc.Calc;
import kd.bos.algo.olap.mdx.calc.ExpCompiler;
import kd.bos.algo.olap.mdx.type.Type;

/**
 * A call to a function or operator, including braces, parentheses and CASE. The parser builds
 * it unresolved (name, arguments, syntax); resolve returns a new call bound to its FunDef and
 * result type, leaving the parsed tree as it was.
 */
public class FunCall extends ExpBase {

	private static final long serialVersionUID = 6153480270593283386L;

	private final String name;
	private final Exp[] args;
	private final Syntax syntax;
	/**
	 * Null until the call is resolved; only the resolving constructor and clone set these two
	 * fields.
	 */
	private FunDef funDef;
	private Type type;

	/**
	 * Creates an unresolved call.
	 */
	public FunCall(String name, Exp[] args, Syntax syntax) {
		this.name = name;
		this.args = args;
		this.syntax = syntax;
	}

	/**
	 * Creates a call resolved to a definition; name and syntax come from the definition.
	 */
	public FunCall(FunDef funDef, Exp[] args, Type type) {
		this(funDef.getName(), args, funDef.getSyntax());
		this.funDef = funDef;
		this.type = type;
	}

	public String getFunction() {
		return name;
	}

	public Syntax getSyntax() {
		return syntax;
	}

	public Exp[] getArgs() {
		return args;
	}

	public Exp getArg(int index) {
		return args[index];
	}

	public int getArgCount() {
		return args.length;
	}

	/**
	 * The result type, known once the call is resolved; null before.
	 */
	public Type getType() {
		return type;
	}

	/**
	 * The return category of the definition; 0 (unknown) before resolve.
	 */
	public int getCategory() {
		return funDef == null ? 0 : funDef.getReturnCategory();
	}

	/**
	 * Whether this is the parenthesis operator building a tuple from two or more expressions.
	 */
	public boolean isCallToTuple() {
		// A single parenthesized expression is only a grouping, not a tuple.
		return syntax == Syntax.Parentheses && "()".equals(name) && args.length > 1;
	}

	/**
	 * Resolves the arguments, then finds the definition: first among the user-defined functions,
	 * then in the built-in table, which throws if none or several match.
	 */
	public Exp resolve(ExpResolver resolver) throws OlapException {
		// The arguments are resolved first because the matching below reads their categories.
		Exp[] resolvedArgs = new Exp[args.length];
		for (int i = 0; i < args.length; i++) {
			resolvedArgs[i] = resolver.resolve(args[i]);
		}
		// A fresh unresolved call, so this parsed node keeps its own arguments unchanged.
		FunCall call = new FunCall(name, resolvedArgs, syntax);
		FunDef def = null;
		UserDefineFunTable udfTable = resolver.getUdfTable();
		if (udfTable != null) {
			def = udfTable.getDef(call);
		}
		if (def == null) {
			def = FunTable.instance.getDef(call);
		}
		return def.resolveCall(resolver, call);
	}

	public Calc compile(ExpCompiler compiler) throws OlapException {
		// Only a resolved call compiles; on an unresolved one funDef is still null.
		return funDef.compileCall(this, compiler);
	}

	/**
	 * A resolved call is written by its definition, an unresolved one by its syntax.
	 */
	public void unparse(StringBuilder sb) {
		if (funDef != null) {
			funDef.unparse(args, sb);
		} else {
			syntax.unparse(name, args, sb);
		}
	}

	/**
	 * Copies the arguments deeply and keeps the definition and type.
	 */
	public Object clone() {
		Exp[] clonedArgs = new Exp[args.length];
		for (int i = 0; i < args.length; i++) {
			// The argument nodes are new; the definition and type objects are shared with the
			// original.
			clonedArgs[i] = (Exp) args[i].clone();
		}
		FunCall cloned = new FunCall(name, clonedArgs, syntax);
		cloned.funDef = funDef;
		cloned.type = type;
		return cloned;
	}
}
