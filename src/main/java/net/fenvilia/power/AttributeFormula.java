/*
 * Scales a bounded source value by development over a positive divisor and rejects out-of-range
 * inputs.
 */
package net.fenvilia.power;

/**
 * Attribute scaling: {@code attribute / division * development}.
 */
public final class AttributeFormula {
	private AttributeFormula() {}

	/** Uses a maximum source value of 100. */
	public static double calculate(int attribute, float development, double division) {
		return calculate(attribute, development, division, 100);
	}

	/** Always {@code attribute / division * development}. */
	public static double calculate(int attribute, float development, double division, int maximum) {
		if (attribute < 0 || attribute > maximum) throw new IllegalArgumentException("Source value must be within 0-" + maximum);
		if (!Float.isFinite(development) || development < 0F || development > 1F) throw new IllegalArgumentException("Development must be within 0-1");
		if (!Double.isFinite(division) || division <= 0D) throw new IllegalArgumentException("Division must be finite and positive");
		// Example: attribute 50, development 0.5 and division 10 give 50 / 10 * 0.5 = 2.5;
		// division is checked first, so it is never zero.
		return (attribute / division) * development;
	}
}
