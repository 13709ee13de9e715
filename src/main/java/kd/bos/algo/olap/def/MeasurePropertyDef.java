/*
 * Name and value pair held in a measure's properties array.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class MeasurePropertyDef implements Serializable {
	private static final long serialVersionUID = -6119212566576296980L;

	public String name;

	public String value;
}
