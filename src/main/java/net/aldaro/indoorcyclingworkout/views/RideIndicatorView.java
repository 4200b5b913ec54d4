/*
 * Displays one ride metric as a labelled block with a current value, an optional secondary text,
 * and an optional average and maximum. The constructor inflates the layout, reads the type,
 * secondary location and showAverage attributes from XML, and applies them through the public
 * setters, so the layout alone configures the view. The type and the units read at construction
 * decide both the label and how the three numeric setters format their values through formatValue.
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.ResourceIds;
import net.aldaro.indoorcyclingworkout.data.Units;

public class RideIndicatorView extends LinearLayout {
	public enum RideIndicatorType {
		POWER, CADENCE, WORK, DISTANCE, SPEED, HEART_RATE
	}
	
	public enum SecondaryLocation {
		LEFT, RIGHT, NONE
	}
	
	private TextView labelView, instantPrimaryView, instantSecondaryView, averageView, maximumView;
	private boolean showAverage;
	private Units units;
	private RideIndicatorType type;

	public RideIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// isInEditMode is true in the layout editor's preview, which uses metric units. Otherwise
		// units are read from the app once here and never re-read, so the label and all formatting
		// keep them for the view's lifetime.
		if(isInEditMode()) {
			units = Units.METRIC;
		} else {
			units = ICW.from(context).getUnits();
		}
		inflate(context, R.layout.view_ride_indicator, this);
		setOrientation(VERTICAL);
		
		labelView = (TextView) findViewById(R.id.ride_indicator_label);
		instantPrimaryView = (TextView) findViewById(R.id.ride_indicator_instant_primary);
		instantSecondaryView = (TextView) findViewById(R.id.ride_indicator_instant_secondary);
		averageView = (TextView) findViewById(R.id.ride_indicator_average);
		maximumView = (TextView) findViewById(R.id.ride_indicator_maximum);
		
		RideIndicatorType t;
		SecondaryLocation secondary;
		TypedArray a = context.getTheme().obtainStyledAttributes(attrs, ResourceIds.Styleable.RideIndicatorView, 0, 0);
		try {
			String type = a.getString(ResourceIds.Styleable.RideIndicatorView_type);
			// valueOf needs the attribute string to match a constant name exactly, such as
			// "SPEED", and throws IllegalArgumentException for any other string. A missing
			// attribute falls back to POWER.
			t = type == null ? RideIndicatorType.POWER : RideIndicatorType.valueOf(type);
			String sl = a.getString(ResourceIds.Styleable.RideIndicatorView_instantSecondaryLocation);
			secondary = sl == null ? SecondaryLocation.NONE : SecondaryLocation.valueOf(sl);
			showAverage = a.getBoolean(ResourceIds.Styleable.RideIndicatorView_showAverage, true);
		} finally {
			// Recycling in finally returns the TypedArray even when valueOf throws.
			a.recycle();
		}
		
		// setType must run before any value setter, because formatValue switches on type and fails
		// while it is still null.
		setType(t);
		setInstantSecondaryLocation(secondary);
		setShowAverage(showAverage);
		
		// These are preview samples only: speed gets decimals such as 10.1, and the other types
		// get whole numbers such as 157.
		if(isInEditMode()) {
			setInstantPrimary(t == RideIndicatorType.SPEED ? 10.1 : 157);
			setInstantSecondary("Z2");
			setAverage(t == RideIndicatorType.SPEED ? 9.3 : 126);
			setMaximum(t == RideIndicatorType.SPEED ? 12.1 : 210);
		}
	}
	
	public void setType(RideIndicatorType type) {
		this.type = type;
		
		String label = null;
		switch(type) {
		case POWER:
			label = getContext().getString(R.string.ride_ind_power);
			break;
		case CADENCE:
			label = getContext().getString(R.string.ride_ind_cadence);
			break;	
		case WORK:
			label = getContext().getString(R.string.ride_ind_work);
			break;	
		case DISTANCE:
			// Distance and speed labels append the unit chosen at construction in parentheses, for
			// example the speed string followed by the unit_kmh string when units are metric.
			label = getContext().getString(R.string.ride_ind_distance) + " (" + getContext().getString(units == Units.METRIC ? R.string.unit_km: R.string.unit_mi) + ")";
			break;
		case SPEED:
			label = getContext().getString(R.string.ride_ind_speed) + " (" + getContext().getString(units == Units.METRIC ? R.string.unit_kmh : R.string.unit_mph) + ")";
			break;	
		case HEART_RATE:
			label = getContext().getString(R.string.ride_ind_heart_rate);
			break;	
		}
		labelView.setText(label);
	}
	
	public void setInstantSecondaryLocation(SecondaryLocation sl) {
        switch (sl) {
            case LEFT:
                ((FrameLayout.LayoutParams) instantSecondaryView.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.LEFT;
                instantSecondaryView.requestLayout();
                instantSecondaryView.setVisibility(VISIBLE);
                break;
            case RIGHT:
                ((FrameLayout.LayoutParams) instantSecondaryView.getLayoutParams()).gravity = Gravity.BOTTOM | Gravity.RIGHT;
                instantSecondaryView.requestLayout();
                instantSecondaryView.setVisibility(VISIBLE);
                break;
            case NONE:
                instantSecondaryView.setVisibility(GONE);
                break;
        }
	}
	
	public void setShowAverage(boolean show) {
		showAverage = show;
		// Hiding the average also hides its separator and raises the maximum's weight from 1 to 2,
		// so the maximum fills the freed space.
		averageView.setVisibility(show ? View.VISIBLE : View.GONE);
		findViewById(R.id.ride_indicator_bottom_sep).setVisibility(show ? View.VISIBLE : View.GONE);
		((LayoutParams)maximumView.getLayoutParams()).weight = show ? 1 : 2;
	}
	
	public void setLabel(String label) {
		labelView.setText(label);
	}
	
	public void setInstantPrimary(double value) {
		String text = formatValue(value);
		instantPrimaryView.setText(text);
	}
	
	public void setInstantSecondary(String text) {
		instantSecondaryView.setText(text);
	}
	
	public void setAverage(double value) {
		String text = "~ " + formatValue(value);
		averageView.setText(text);
	}
	
	public void setMaximum(double value) {
		String text = formatValue(value);
		// The "+ " prefix follows showAverage at call time. A later setShowAverage does not
		// rewrite text already shown.
		if(showAverage) {
			text = "+ " + text;
		}
		maximumView.setText(text);
	}
	
	private String formatValue(double value) {
		switch(type) {
		case POWER: return units.formatPower(value);
		case CADENCE: return units.formatCadence(value);
		case WORK: return units.formatWork(value);
		case DISTANCE: return units.formatDistance(value);
		case SPEED: return units.formatSpeed(value);
		case HEART_RATE: return units.formatHeartRate(value);
		}
		return null;
	}
}
