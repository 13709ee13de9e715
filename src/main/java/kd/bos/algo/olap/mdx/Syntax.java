package kd.bos.algo.olap.mdx;

import java.util.Arrays;

/**
 * Syntactic form of a function call. Together with the upper-cased name it keys the function
 * table, and it decides how a call is written back as MDX; every form prints text the parser
 * reads back into the same call.
 */
public enum Syntax {
	/**
	 * Function call: <code>Name(a, b)</code>.
	 */
	Function {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			ExpBase.unparseList(sb, args, name + "(", ", ", ")");
		}
	},

	/**
	 * Property of the first argument: <code>a.Name</code>. "IS NULL" is registered as a property
	 * but is written postfix, <code>(a IS NULL)</code>, since <code>a.IS NULL</code> does not parse.
	 */
	Property {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			if ("IS NULL".equalsIgnoreCase(name)) {
				sb.append('(');
				// Property and Prefix need at least one argument.
				args[0].unparse(sb);
				sb.append(" IS NULL)");
			} else {
				args[0].unparse(sb);
				sb.append('.').append(name);
			}
		}
	},

	/**
	 * Method of the first argument: <code>a.Name(b, c)</code>.
	 */
	Method {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			args[0].unparse(sb);
			// The first argument is the object and only the rest go inside the parentheses; with
			// one argument this writes "a.Name()".
			ExpBase.unparseList(sb, Arrays.copyOfRange(args, 1, args.length), "." + name + "(", ", ", ")");
		}
	},

	/**
	 * Binary operator: <code>(a op b)</code>. The parentheses keep the grouping, because a
	 * single parenthesized expression prints without its own.
	 */
	Infix {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			// With three or more arguments the operator repeats between each pair, e.g. "(a + b +
			// c)".
			ExpBase.unparseList(sb, args, "(", " " + name + " ", ")");
		}
	},

	/**
	 * Unary operator: <code>(- a)</code>, <code>(NOT a)</code>, parenthesized like the binary
	 * operators. The blank keeps "- -1" from reading as a comment.
	 */
	Prefix {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			sb.append('(').append(name).append(' ');
			args[0].unparse(sb);
			sb.append(')');
		}
	},

	/**
	 * Set constructor: <code>{a, b}</code>.
	 */
	Braces {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			ExpBase.unparseList(sb, args, "{", ", ", "}");
		}
	},

	/**
	 * Tuple: <code>(a, b)</code>. A single expression is written without parentheses of its own,
	 * as ParenthesesFunDef does: every operator form above already brings its own.
	 */
	Parentheses {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			if (args.length == 1) {
				args[0].unparse(sb);
			} else {
				ExpBase.unparseList(sb, args, "(", ", ", ")");
			}
		}
	},

	/**
	 * CASE expression. "_CaseMatch" carries the tested value as args[0]; "_CaseTest" has none.
	 * The rest are WHEN/THEN pairs and an optional trailing ELSE.
	 */
	Case {
		public void unparse(String name, Exp[] args, StringBuilder sb) {
			sb.append("CASE");
			int j = 0;
			// The tested value follows CASE directly, before the first WHEN.
			if ("_CaseMatch".equalsIgnoreCase(name)) {
				sb.append(' ');
				args[j++].unparse(sb);
			}
			// Integer division leaves an odd trailing argument as the ELSE, e.g. _CaseTest with 5
			// arguments writes two WHEN/THEN pairs and an ELSE.
			int clauseCount = (args.length - j) / 2;
			for (int i = 0; i < clauseCount; i++) {
				sb.append(" WHEN ");
				args[j++].unparse(sb);
				sb.append(" THEN ");
				args[j++].unparse(sb);
			}
			if (j < args.length) {
				sb.append(" ELSE ");
				args[j].unparse(sb);
			}
			sb.append(" END");
		}
	};

	/**
	 * Writes a call of this syntax with the given name and arguments as MDX.
	 */
	public abstract void unparse(String name, Exp[] args, StringBuilder sb);
}
