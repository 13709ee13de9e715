/*
 * An OlapException subtype whose four constructors pass their arguments unchanged to the
 * superclass.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;

public class NotLeafException extends OlapException {
	
	private static final long serialVersionUID = 3996447708908067773L;
	
	public NotLeafException() {
		super();
	}

	public NotLeafException(String message, Throwable cause) {
		super(message, cause);
	}

	public NotLeafException(String s) {
		super(s);
	}

	public NotLeafException(Throwable cause) {
		super(cause);
	}
}
