/*
 * Marks a string-valued scalar expression type; it adds no members to ScalarType.
 */
package kd.bos.algo.olap.mdx.type;

public class StringType extends ScalarType {
}
