/*
 * One value in a query result, with its format, colours, null flag and the members that locate it.
 */
package kd.bos.algo.olap;

import java.awt.Color;
import java.io.Serializable;

/**
 * 多维模型中的一个count/measure交会, 相当于数据中的一个记录.
 * 
 */
public interface Cell extends Serializable {
	Object getValue();

	String getFormatString();

	String getFormattedValue();

	Color getForeColor();

	Color getBgColor();

	boolean isNull();

	Member[] getMemberContext();

}
