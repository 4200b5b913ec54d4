/*
 * Turns a formatter into a fixed array of displayed values, one for each integer from the minimum
 * to the maximum; e.g. minimum 0, maximum 4 and a two-digit formatter give "00" to "04".
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segment dialog's picker: the platform's NumberPicker, which shows a formatter's values as
 * its displayed values. The platform drops formatted text longer than the maximum's digits, so
 * "00" would not show with a maximum of 4.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Takes the range set before it: the dialog sets the maximum first. */
	@Override
	public void setFormatter(Formatter formatter) {
		super.setFormatter(formatter);
		// One entry per value, both ends included, e.g. 0 to 4 gives 5 entries; index i holds the
		// text for minimum + i.
		String[] values = new String[getMaxValue() - getMinValue() + 1];
		for (int i = 0; i < values.length; i++) {
			values[i] = formatter.format(getMinValue() + i);
		}
		setDisplayedValues(values);
	}
}
