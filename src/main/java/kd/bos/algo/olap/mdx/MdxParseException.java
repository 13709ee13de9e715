/*
 * Specializes OlapException without adding state; each constructor passes its message and/or cause
 * straight to the matching superclass constructor.
 */
package kd.bos.algo.olap.mdx;

import kd.bos.algo.olap.OlapException;

public class MdxParseException extends OlapException {

    public MdxParseException() {
        super();
    }

    public MdxParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public MdxParseException(String s) {
        super(s);
    }

    public MdxParseException(Throwable cause) {
        super(cause);
    }

}
