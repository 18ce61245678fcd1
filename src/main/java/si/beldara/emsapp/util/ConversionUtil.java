/*
 * Trims the text, parses it with the matching Java parser and returns the caller's default on any
 * failure, including null text, whose trim throws.
 */
package si.beldara.emsapp.util;

/**
 * Parses setting values, falling back to the given default when the text is not a number.
 */
public class ConversionUtil {
	
	private ConversionUtil() {} // instantiation not allowed
	
	public static int parseInt(String value, int defaultValue) {
		try {
			// Example: " 42 " gives 42, while "4.5" or "" gives defaultValue, because
			// Integer.parseInt accepts no fraction.
			return Integer.parseInt(value.trim());
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	public static float parseFloat(String value, float defaultValue) {
		try {
			return Float.parseFloat(value.trim());
		} catch(Exception e) {
			return defaultValue;
		}
	}
	
	public static double parseDouble(String value, double defaultValue) {
		try {
			return Double.parseDouble(value.trim());
		} catch(Exception e) {
			return defaultValue;
		}
	}
}
