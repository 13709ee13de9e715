/*
 * Holds one query result cell: its member coordinates, its measure, its value and an optional
 * Formatter that supplies the display text, format string and colours. The main constructor
 * normalises the value before storing it. The static getFormatter builds the Formatter from a
 * measure's properties, and a second constructor makes an empty cell.
 */
package kd.bos.algo.olap.impl;

import java.awt.Color;
import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.algo.olap.AvgValue;
import kd.bos.algo.olap.Cell;
import kd.bos.algo.olap.Formatter;
import kd.bos.algo.olap.Member;
import kd.bos.algo.olap.Names;
import kd.bos.algo.olap.util.ColorUtil;
import kd.bos.algo.olap.util.Util;

public class CellImpl implements Cell,Serializable {
	private static final long serialVersionUID = -5194489819006676574L;
	Object value;
	Formatter format;
	boolean isNull;
	Member[] memberContext;
	Member measure;
	
	public CellImpl(Member[] context,Member measure, Object value, Formatter format) {
		this.memberContext = context;
		this.measure=measure;
		// An average is stored as its computed average, so callers never see the AvgValue wrapper.
		if (value instanceof AvgValue) {
			value =((AvgValue) value).getAvgValue();
		}
		if(value instanceof BigDecimal){
			// BigDecimal values pass through Util.internBigDecimal before they are kept.
			this.value = Util.internBigDecimal((BigDecimal)value);
		}else{
			this.value = value;
		}
		this.format = format;
	}

	/**
	 * Null-cell constructor: value, measure and format all stay null.
	 */
	public CellImpl(Member[] context) {
		this.memberContext = context;
		isNull = true;
	}

	/**
	 * The formatter of the cells of a measure or calculated member: its format string (either
	 * spelling) and colours, or null when it has none of them.
	 */
	static Formatter getFormatter(Member measure) {
		// The MDX spelling is passed as the second argument of the FORMAT_STRING lookup.
		Object formatString = measure.getProperty(Names.Properties.FORMAT_STRING,
				measure.getProperty(Names.Properties.MDX_FORMAT_STRING));
		Object color = measure.getProperty(Names.Properties.COLOR);
		Object bgColor = measure.getProperty(Names.Properties.BGCOLOR);
		// A formatter is made when any one of the three properties is set; the properties that are
		// absent stay null on it.
		if (formatString == null && color == null && bgColor == null) {
			return null;
		}
		Formatter format = new Formatter(formatString == null ? null : formatString.toString());
		format.setColor(color == null ? null : color.toString());
		format.setBgColor(bgColor == null ? null : bgColor.toString());
		return format;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String getFormattedValue() {
		// An empty cell shows an empty string whatever its formatter.
		if (isNull)
			return "";

		if (format == null) {
			if (value == null)
				return "";
			// Without a formatter the value's own toString is shown, and a null value shows as "".
			return value.toString();
		}
		return format.format(value);
	}

	@Override
	public boolean isNull() {
		return isNull;
	}

	@Override
	public Member[] getMemberContext() {
		return this.memberContext;
	}

	public Member getMeasure() {
		return this.measure;
	}

	@Override
	public String getFormatString() {
		if (format == null) {
			return null;
		}

		return format.getFormatString();
	}

	@Override
	public Color getForeColor() {
		if (format == null)
			return null;
		if (format.getColor() != null) {
			return ColorUtil.getColor(format.getColor());
		} else
			return null;
	}

	@Override
	public Color getBgColor() {
		if (format == null)
			return null;
		if (format.getBgColor() != null)
			return ColorUtil.getColor(format.getBgColor());
		else
			return null;
	}

	@Override
	public String toString() {
		// Builds "(", then each context member's toString followed by a comma, then the measure
		// name if there is one, then ")=" and the formatted value. For example, members A and B
		// with measure Sales and an unformatted 5 give "(A,B,Sales)=5".
		StringBuilder sb = new StringBuilder();
		sb.append("(");
		for (int i = 0; i < memberContext.length; i++)
			sb.append(memberContext[i]).append(",");
		if (this.measure != null)
			sb.append(this.measure.getName());
		sb.append(")=").append(this.getFormattedValue());
		return sb.toString();
	}
}
