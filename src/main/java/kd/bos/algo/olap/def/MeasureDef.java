/*
 * Public-field definition of a measure: source column, aggregator, display format and colours,
 * visibility (default true), an optional permission and extra name-value properties; toString
 * labels it by name.
 */
package kd.bos.algo.olap.def;

import java.io.Serializable;

public class MeasureDef implements Serializable {
	private static final long serialVersionUID = 1492068174680506008L;

	public MeasureDef() {
	}

	public String name;

	public String caption;

	public String description;

	public String column;

	public String aggregator;

	public String formatString;

	public boolean visible = true;

	public String color;

	public String bgColor;

	public String status;

	public String trend;

	public PermissionDef permission;

	public MeasurePropertyDef[] properties;

	public String toString() {
		return "[Measure '" + name + "']";
	}
}
