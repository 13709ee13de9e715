/*
 * Marks a symbol-valued scalar expression type; it adds no members to ScalarType.
 */
package kd.bos.algo.olap.mdx.type;

public class SymbolType extends ScalarType {
}
