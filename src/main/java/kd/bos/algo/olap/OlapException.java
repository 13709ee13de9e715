/*
 * Unchecked exception for OLAP failures. It extends RuntimeException, so it may be thrown without
 * being declared, and each constructor passes its message and cause to the superclass.
 */
package kd.bos.algo.olap;

public class OlapException extends RuntimeException
{
  private static final long serialVersionUID = -3111256329860415820L;

  public OlapException(String s, Throwable throwable)
  {
    super(s, throwable);
  }

  public OlapException(Throwable throwable) {
    super(throwable);
  }

  public OlapException() {
  }

  public OlapException(String s) {
    super(s);
  }
}
