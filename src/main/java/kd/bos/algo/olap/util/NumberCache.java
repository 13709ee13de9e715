/*
 * Declares no members, so instances carry no state or behavior.
 */
package kd.bos.algo.olap.util;

public class NumberCache {
}
