package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The segment dialog's picker: the platform's NumberPicker does all that the dialog calls.
 */
public class NumberPicker extends android.widget.NumberPicker {

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
