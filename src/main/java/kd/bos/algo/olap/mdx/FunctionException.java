package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

/**
 * Thrown when a function call cannot be resolved or a function fails while it is evaluated.
 */
public class FunctionException extends OlapException {

	private static final long serialVersionUID = 3523437052837305372L;

	/**
	 * Carries only a message; no cause can be attached.
	 */
	public FunctionException(String message) {
		super(message);
	}

}
