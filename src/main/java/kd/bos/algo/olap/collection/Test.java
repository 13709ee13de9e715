/*
 * Declares an empty public class with no fields or methods.
 */
package kd.bos.algo.olap.collection;

public class Test {
}
