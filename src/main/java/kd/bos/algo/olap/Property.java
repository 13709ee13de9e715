package kd.bos.algo.olap;

/**
 * Subtype of OlapElement for member properties, such as those Level.getMemberProperties returns;
 * it adds no methods.
 */
public abstract interface Property
  extends OlapElement
{
}
