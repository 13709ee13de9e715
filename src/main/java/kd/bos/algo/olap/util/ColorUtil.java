package kd.bos.algo.olap.util;

import java.awt.Color;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Reads the color and bgColor strings of a measure or calculated member.
 */
public final class ColorUtil {
	private ColorUtil() {
	}

	/**
	 * Accepts "#RRGGBB", "0xRRGGBB", a decimal RGB value, "r,g,b", or the name of a
	 * java.awt.Color constant in any case ("red"). Returns null when the string can't be read.
	 */
	public static Color getColor(String color) {
		if (color == null) {
			return null;
		}
		String s = color.trim();
		try {
			// Color.decode reads "#", "0x" and plain decimal forms. A leading 0 means octal, so
			// "010" is 8.
			return Color.decode(s);
		} catch (NumberFormatException e) {
			// not a number, try the other forms
		}
		// Each part must be 0 to 255. NumberFormatException extends IllegalArgumentException, so
		// both bad numbers and out-of-range parts give null.
		String[] parts = s.split(",");
		if (parts.length == 3) {
			try {
				return new Color(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
						Integer.parseInt(parts[2].trim()));
			} catch (IllegalArgumentException e) {
				return null;
			}
		}
		// Only public static Color fields are matched, so "red" and "RED" both give Color.RED.
		Field[] fields = Color.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			Field f = fields[i];
			if (f.getType() == Color.class && Modifier.isStatic(f.getModifiers()) && f.getName().equalsIgnoreCase(s)) {
				try {
					return (Color) f.get(null);
				} catch (IllegalAccessException e) {
					return null;
				}
			}
		}
		return null;
	}
}
