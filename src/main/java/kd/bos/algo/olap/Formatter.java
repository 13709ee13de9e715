/*
 * Formats cell values as text through a DecimalFormat pattern, and carries colour, background,
 * status and trend strings alongside it. The parsed NumberFormat and the format string are
 * transient. parseFormatString rebuilds them both in the constructor and after deserialization. As
 * a result, only the pattern and the four strings travel in serialized form.
 */
package kd.bos.algo.olap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import kd.bos.algo.olap.util.Util;

public class Formatter implements Serializable {
	private static final long serialVersionUID = 6833357350405126869L;

	private String formatExp;

	private transient NumberFormat nf = null;

	private transient String formatString = null;

	private transient String oldColor = null;

	private String color = null;

	private String bgColor = null;

	private String status = null;

	private String trend = null;

	public Formatter(String formatExp) {
		// Interning makes equal patterns share one String instance; a null pattern stays null and
		// yields no NumberFormat.
		if (formatExp != null)
			this.formatExp = formatExp.intern();
		parseFormatString();
	}

	public String getFormatString() {
		return formatString;
	}

	/**
	 * The format expression is a java.text.DecimalFormat pattern; one that is not valid leaves
	 * numbers printed as they are.
	 */
	private void parseFormatString() {
		formatString = formatExp;
		if (formatExp != null) {
			try {
				nf = new DecimalFormat(formatExp);
			} catch (IllegalArgumentException e) {
				nf = null;
			}
		}
	}

	/**
	 * The write order here must match the read order in readObject exactly: pattern, color,
	 * bgColor, status, trend.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.writeObject(formatExp);
		out.writeObject(color);
		out.writeObject(bgColor);
		out.writeObject(status);
		out.writeObject(trend);
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		formatExp = (String) in.readObject();
		color = (String) in.readObject();
		bgColor = (String) in.readObject();
		status = (String) in.readObject();
		trend = (String) in.readObject();
		// Rebuilds nf and formatString, which are transient and come back null from the stream.
		parseFormatString();
	}

	public String format(Object value) {
		// A null value, a null Cell and Util.nullValue all format to null. A number goes through
		// the pattern, everything else through toString.
		if (value != null && !(value instanceof Cell && ((Cell) value).isNull()) && value != Util.nullValue) {
			// Strings are returned as they are even when a pattern is set. For example, with the
			// pattern "#,##0.00" in an English locale, the number 1234.5 gives "1,234.50", while
			// the String "1234.5" stays "1234.5".
			if (value instanceof String) {
				return (String) value;
			}
			if (nf != null && value instanceof Number) {
				return nf.format(value);
			}
			return value.toString();
		}
		return null;
	}

	public void setColor(String color) {
		this.color = color;
	}

	public void setBgColor(String bgColor) {
		this.bgColor = bgColor;
	}

	/**
	 * An explicit color takes precedence over oldColor.
	 */
	public String getColor() {
		if (color != null)
			return color;
		return oldColor;
	}

	public String getBgColor() {
		return bgColor;
	}
}
