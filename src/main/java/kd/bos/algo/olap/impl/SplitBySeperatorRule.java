/*
 * Derives a parent code by dropping the last dot-separated segment of a value's text.
 */
package kd.bos.algo.olap.impl;

import kd.bos.algo.olap.OlapException;
import kd.bos.algo.olap.ParentMemberRule;

public class SplitBySeperatorRule implements ParentMemberRule {

	@Override
	public Object getParentValue(Object value) throws OlapException {
		if (value != null) {
			// 取最后一个"."之前的部分作为父级编码
			String number = value.toString();
			int lastIndex = number.lastIndexOf(".");
			if (lastIndex != -1) {
				// Example: "01.02.03" gives "01.02"; a value with no dot, or null, gives null.
				return number.substring(0, lastIndex);
			}
		}

		return null;
	}

}
