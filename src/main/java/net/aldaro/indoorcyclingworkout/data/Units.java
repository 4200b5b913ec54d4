/*
 * Lists the two display unit systems. Each method takes a value in metric or SI units and formats
 * it for this system, or converts user input back to kilograms. All formats are shared static
 * DecimalFormat instances with one decimal place or none.
 */
package net.aldaro.indoorcyclingworkout.data;

import java.text.DecimalFormat;

public enum Units {
	METRIC,
	IMPERIAL;
	
	public static final double KM_TO_MI = 0.621371;
	public static final double KG_TO_POUND = 0.45359237;
	
	private static DecimalFormat weightFormat = new DecimalFormat("0.0"), speedFormat = new DecimalFormat("0.0"), integerFormat = new DecimalFormat("0"), distanceFormat = new DecimalFormat("0.0");
	
	public String formatWeight(double w) {
		switch (this) {
		case IMPERIAL:
			// KG_TO_POUND holds kilograms per pound, so dividing by it turns kilograms into
			// pounds: 70 kg shows as "154.3".
			return weightFormat.format(w/KG_TO_POUND);
		default:
			return weightFormat.format(w);
		}
	}
	
	public double weightAsKg(double w) {
		switch (this) {
		case IMPERIAL:
			return w*KG_TO_POUND; 
		default:
			return w;
		}
	}
	
	/**
	 * Parses with a default-locale number format and converts the result to kilograms. A
	 * ParseException passes through sneakyThrow and reaches the caller unchecked.
	 */
	public double parseWeight(String s) {
		try {
			return weightAsKg(weightFormat.parse(s).doubleValue());
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	// speed is given in m/s
	public String formatSpeed(double ms) {
		// Readings outside 0 to 1000 m/s are shown as 0. For example, 10 m/s is 36 km/h, or "22.4"
		// in imperial.
		if (ms < 0 || ms > 1000) {
			ms = 0;
		}
		double kmh = ms * 3.6;
		switch (this) {
		case IMPERIAL:
			return speedFormat.format(kmh*KM_TO_MI);
		default:
			return speedFormat.format(kmh);
		}
	}
	
	public String formatPower(double power) {
		// Implausible values are shown as 0, as with speed. integerFormat rounds half-even, so
		// 250.5 W shows as "250".
		if (power < 0 || power > 10000) {
			power = 0;
		}
		return integerFormat.format(power);
	}
	
	public String formatCadence(double rpm) {
		if (rpm < 0 || rpm > 1000) {
			rpm = 0;
		}
		return integerFormat.format(rpm);
	}
	
	public String formatWork(double joules) {
		// Joules are shown as kJ.
		return integerFormat.format(joules/1000);
	}
	
	public String formatHeartRate(double bpm) {
		if (bpm < 0 || bpm > 1000) {
			bpm = 0;
		}
		return integerFormat.format(bpm);
	}
	
	public String formatDistance(double m) {
		// Metres become kilometres, then miles for imperial: 5000 m shows as "5.0", or "3.1" in
		// imperial.
		m /= 1000;
		switch (this) {
		case IMPERIAL:
			m *= KM_TO_MI;
			break;
		default:
			break;
		}
		return distanceFormat.format(m);
	}
	
	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
