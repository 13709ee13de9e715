/*
 * Lets an iterator rewind to its start, as JoinList's iterator needs.
 */
package kd.bos.algo.olap.collection;

/**
 * ArrayList，List连等的Iterator都实现了Resetable，
 * 方便生成JoinList时使用
 */
public interface Resetable {
	void reset();
}
