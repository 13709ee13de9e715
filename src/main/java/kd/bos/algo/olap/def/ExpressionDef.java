package kd.bos.algo.olap.def;

import java.io.Serializable;

/**
 * The MDX text of an Expression element, or of another kind of element such as Condition.
 */
public class ExpressionDef implements Serializable {

	private static final long serialVersionUID = 4315672043120986512L;

	/**
	 * Name of the element the text came from.
	 */
	private final String kind;

	/**
	 * Written by the parser, read through getText().
	 */
	public String text;

	public ExpressionDef() {
		// Plain expressions get the kind "Expression".
		this("Expression");
	}

	protected ExpressionDef(String kind) {
		// Subclasses pass their element's name, such as "Condition".
		this.kind = kind;
	}

	public String getText() {
		return text;
	}

	public String toString() {
		// Example: a Condition whose text is x+1 prints as [Condition 'x+1'].
		return "[" + kind + " '" + text + "']";
	}
}
