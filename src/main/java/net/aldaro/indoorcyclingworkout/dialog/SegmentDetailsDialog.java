/*
 * Lets the user edit one workout segment in a full-screen alert dialog. The segment has a duration
 * from hour, minute and second pickers, one of six target kinds chosen on a spinner (power, grade
 * or FTP, each either fixed or a from/to ramp), and a comment field shown only when allowed.
 * Target values are held as picker indices, where the index times the kind's STEP gives the real
 * value. The nine int fields keep each kind's last values, so switching the spinner back restores
 * them. Values are entered through pickers or text fields, and the mode toggle converts between
 * them and stores the choice through ICW. OK checks the input, builds the Target and reports
 * through OnSegmentActionListener, while cancel paths call onSegmentCancelled.
 */
package net.aldaro.indoorcyclingworkout.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.R;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Segment.Target;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetFTP;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetFTPRamp;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetGrade;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetGradeRamp;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetPower;
import net.aldaro.indoorcyclingworkout.data.Segment.TargetPowerRamp;
import net.aldaro.indoorcyclingworkout.views.NumberPicker;

public class SegmentDetailsDialog extends AlertDialog implements DialogInterface.OnCancelListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Receives the dialog's outcome; create is true when the confirmed segment was newly built
	 * because no segment was passed in.
	 */
	public interface OnSegmentActionListener {
		public void onSegmentConfirmed(Segment s, boolean create);
		public void onSegmentCancelled();
	}

	private OnSegmentActionListener listener;
	/**
	 * Segment that OK updates in place; when null, OK builds a new one instead.
	 */
	private Segment segment;
	/**
	 * Source of the values shown at start; onCreate falls back to segment when this is null.
	 */
	private Segment originalSegment;
	private boolean allowComment;

	private NumberPicker hourPicker;
	private NumberPicker minutePicker;
	private NumberPicker secondPicker;

	/**
	 * Spinner position whose values are on screen; -1 until the first selection, so onItemSelected
	 * has no earlier kind to save.
	 */
	private int selectedTargetType = -1;
	private TextView valueUnitText;
	/**
	 * Picker indices, not raw values: a power equals its index times TargetPower.STEP. Plain
	 * fields serve fixed targets and From/To fields serve ramps; the grade and FTP fields below
	 * follow the same rule.
	 */
	private int powerValue, powerFromValue, powerToValue;
	private int gradeValue, gradeFromValue, gradeToValue;
	private int ftpValue, ftpFromValue, ftpToValue;
	private TextView valueFromUnitText;
	private TextView valueToUnitText;
	private View valueGroup;
	private View valueRampGroup;
	private Spinner targetTypeSpinner;
	private NumberPicker valuePicker;
	private NumberPicker valueFromPicker;
	private NumberPicker valueToPicker;
	private EditText valueText;
	private EditText valueFromText;
	private EditText valueToText;

	private EditText commentText;

	/**
	 * True while text fields rather than pickers are shown; OK reads it to choose where each value
	 * comes from.
	 */
	private boolean textInputMode;

	/**
	 * Only stores its arguments; every view is looked up later in onCreate.
	 */
	public SegmentDetailsDialog(Context context, Segment default_segment, Segment original_segment, boolean allow_comment, OnSegmentActionListener listener) {
		super(context);

		this.segment = default_segment;
		this.originalSegment = original_segment;
		this.allowComment = allow_comment;
		this.listener = listener;
	}

	/**
	 * Builds the view, seeds every target kind with defaults, overrides the kind and values found
	 * in originalSegment, then selects that kind on the spinner. setView and the buttons are set
	 * before super.onCreate, which builds the alert layout from them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Context context = getContext();
		LayoutInflater inflater = getLayoutInflater();
		View view = inflater.inflate(R.layout.dialog_segment_details, null);
		setView(view);

		int initialTargetType = 0;

		hourPicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_hour);
		minutePicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_minute);
		secondPicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_second);

		// Hours run from 0 to 4 and minutes and seconds from 0 to 59; the shared formatter pads
		// each to two digits.
		hourPicker.setMaxValue(4);
		hourPicker.setFormatter(valueFormatter);
		minutePicker.setMaxValue(59);
		minutePicker.setFormatter(valueFormatter);
		secondPicker.setMaxValue(59);
		secondPicker.setFormatter(valueFormatter);

		view.findViewById(R.id.dialog_segment_detail_value_mode).setOnClickListener(this);

		// Defaults are indices, so every kind has a start value even when the loaded segment uses
		// another kind.
		powerValue = 40;
		powerFromValue = powerValue;
		powerToValue = powerValue;
		gradeValue = 6;
		gradeFromValue = gradeValue;
		gradeToValue = gradeValue;
		ftpValue = 100;
		ftpFromValue = ftpValue;
		ftpToValue = ftpValue;

		// With no original, the segment to be edited supplies the start values; with neither, the
		// duration starts at one minute.
		if(originalSegment == null) {
			originalSegment = segment;
		}
		if(originalSegment == null) {
			minutePicker.setValue(1);
		} else {
			// Assumes the length is a LengthDuration; the cast throws for any other length type.
			Segment.LengthDuration length = (Segment.LengthDuration)originalSegment.getLength();
			hourPicker.setValue(length.getHour());
			minutePicker.setValue(length.getMinute());
			secondPicker.setValue(length.getSecond());

			Segment.Target t = originalSegment.getTarget();
			if(t instanceof TargetPower) {
				initialTargetType = 0;
				// Integer division turns a stored value into a picker index and drops any
				// remainder; e.g. with a step of 5, 212 W gives index 42.
				powerValue = ((TargetPower)t).power / TargetPower.STEP;
			} else if(t instanceof TargetPowerRamp) {
				initialTargetType = 1;
				Segment.TargetPowerRamp tpr = (TargetPowerRamp)t;
				powerFromValue = tpr.powerFrom / TargetPower.STEP;
				powerToValue = tpr.powerTo / TargetPower.STEP;
			} else if(t instanceof TargetGrade) {
				initialTargetType = 2;
				// The cast truncates toward zero, so a positive grade lying between steps maps to
				// the lower index.
				gradeValue = (int)(((TargetGrade)t).grade / TargetGrade.STEP);
			} else if(t instanceof TargetGradeRamp) {
				initialTargetType = 3;
				Segment.TargetGradeRamp tgr = (TargetGradeRamp)t;
				gradeFromValue = (int)(tgr.gradeFrom / TargetGrade.STEP);
				gradeToValue = (int)(tgr.gradeTo / TargetGrade.STEP);
			} else if(t instanceof TargetFTP) {
				initialTargetType = 4;
				ftpValue = ((TargetFTP)t).ftp / TargetFTP.STEP;
			} else if(t instanceof TargetFTPRamp) {
				initialTargetType = 5;
				Segment.TargetFTPRamp ftpr = (TargetFTPRamp)t;
				ftpFromValue = ftpr.ftpFrom / TargetFTP.STEP;
				ftpToValue = ftpr.ftpTo / TargetFTP.STEP;
			}
		}

		valueGroup = view.findViewById(R.id.dialog_segment_detail_grp_value);
		valueRampGroup = view.findViewById(R.id.dialog_segment_detail_grp_value_ramp);

		valuePicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_target_value);
		valueText = (EditText) view.findViewById(R.id.dialog_segment_detail_target_value_text);
		valueUnitText = (TextView) view.findViewById(R.id.dialog_segment_detail_target_value_unit);
		valueFromPicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_target_value_from);
		valueFromText = (EditText) view.findViewById(R.id.dialog_segment_detail_target_value_from_text);
		valueFromUnitText = (TextView) view.findViewById(R.id.dialog_segment_detail_target_value_from_unit);
		valueToPicker = (NumberPicker) view.findViewById(R.id.dialog_segment_detail_target_value_to);
		valueToText = (EditText) view.findViewById(R.id.dialog_segment_detail_target_value_to_text);
		valueToUnitText = (TextView) view.findViewById(R.id.dialog_segment_detail_target_value_to_unit);

		targetTypeSpinner = (Spinner) view.findViewById(R.id.dialog_segment_detail_target_type);
		ArrayAdapter<CharSequence> targetTypesAdapter = new ArrayAdapter<CharSequence>(getContext(), android.R.layout.simple_spinner_item, getContext().getResources().getStringArray(R.array.targets_type));
		targetTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetTypeSpinner.setAdapter(targetTypesAdapter);
		targetTypeSpinner.setOnItemSelectedListener(this);

		// Positions 0 to 5 follow the order used by every switch in this class, so
		// R.array.targets_type entries must be listed in that order.
		targetTypeSpinner.setSelection(initialTargetType);

		// Prefills the text fields for the initial kind so that text mode opens on the loaded
		// values.
		switch(initialTargetType) {
			case 0: valueText.setText(scaledIntText(powerValue, TargetPower.STEP));break;
			case 1: valueFromText.setText(scaledIntText(powerFromValue, TargetPower.STEP)); valueToText.setText(scaledIntText(powerToValue, TargetPower.STEP));break;
			case 2: valueText.setText(scaledFloatText(gradeValue, TargetGrade.STEP));break;
			case 3: valueFromText.setText(scaledFloatText(gradeFromValue, TargetGrade.STEP)); valueToText.setText(scaledFloatText(gradeToValue, TargetGrade.STEP));break;
			case 4: valueText.setText(scaledIntText(ftpValue, TargetFTP.STEP));break;
			case 5: valueFromText.setText(scaledIntText(ftpFromValue, TargetFTP.STEP)); valueToText.setText(scaledIntText(ftpToValue, TargetFTP.STEP));break;
		}

		commentText = (EditText) view.findViewById(R.id.dialog_segment_detail_comment);
		// The comment is loaded even when the field is hidden, and OK writes the field back in
		// every case, so a hidden comment is kept.
		String comment = originalSegment == null ? null : originalSegment.getComment();
		if(comment != null ) {
			commentText.setText(comment);
		}
		view.findViewById(R.id.dialog_segment_detail_comment_group).setVisibility(allowComment ? View.VISIBLE : View.GONE);

		// Null listeners here; show() attaches this class so that a rejected OK leaves the dialog
		// open instead of closing it.
		setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), (OnClickListener)null);
		setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener)null);
		setOnCancelListener(this);

		// The input mode is a stored preference, so the dialog reopens in the mode last used.
		textInputMode = ICW.from(context).isSegmentTextEditMode();
		setTextInputMode(textInputMode);

		super.onCreate(savedInstanceState);

		// force full screen
		Window w = getWindow();
		// Runs after super.onCreate, which builds the alert layout; the window, its content child
		// and the android.R.id.custom frame are all stretched to fill the screen.
		w.setLayout(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
		ViewGroup vg = (ViewGroup) w.findViewById(android.R.id.content);
		View v = vg.getChildAt(0);
		v.getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		v.getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		v.requestLayout();
		vg.findViewById(android.R.id.custom).getLayoutParams().width = ViewGroup.LayoutParams.FILL_PARENT;
		vg.findViewById(android.R.id.custom).getLayoutParams().height = ViewGroup.LayoutParams.FILL_PARENT;
		vg.findViewById(android.R.id.custom).requestLayout();
	}

	/**
	 * Buttons only exist once the dialog is shown, so their click handlers are replaced here;
	 * routed through onClick(View), the dialog closes only where onClick calls dismiss.
	 */
	@Override
	public void show() {
		super.show();
		this.getButton(BUTTON_POSITIVE).setOnClickListener(this);
		this.getButton(BUTTON_NEGATIVE).setOnClickListener(this);
	}

	/**
	 * Handles three views: the input mode toggle, the OK button and the cancel button.
	 */
	public void onClick(View v) {
		if(v.getId() == R.id.dialog_segment_detail_value_mode) {
			// Copies the current values from the widgets about to be hidden into those about to
			// appear, so switching modes loses no edit.
			if(textInputMode) {
				// convert text to values
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard the text fields may have opened.
				imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				switch(selectedTargetType) {
					case 0:
						// "212" / 5 = 42.4 rounds to 42, which is 210 W.
						powerValue = parseIndexText(valueText, TargetPower.STEP);
						valuePicker.setValue(powerValue);
						break;
					case 1:
						powerFromValue = parseIndexText(valueFromText, TargetPower.STEP);
						powerToValue = parseIndexText(valueToText, TargetPower.STEP);
						valueFromPicker.setValue(powerFromValue);
						valueToPicker.setValue(powerToValue);
						break;
					case 2:
						gradeValue = parseIndexText(valueText, TargetGrade.STEP);
						valuePicker.setValue(gradeValue);
						break;
					case 3:
						gradeFromValue = parseIndexText(valueFromText, TargetGrade.STEP);
						gradeToValue = parseIndexText(valueToText, TargetGrade.STEP);
						valueFromPicker.setValue(gradeFromValue);
						valueToPicker.setValue(gradeToValue);
						break;
					case 4:
						ftpValue = parseIndexText(valueText, TargetFTP.STEP);
						valuePicker.setValue(ftpValue);
						break;
					case 5:
						ftpFromValue = parseIndexText(valueFromText, TargetFTP.STEP);
						ftpToValue = parseIndexText(valueToText, TargetFTP.STEP);
						valueFromPicker.setValue(ftpFromValue);
						valueToPicker.setValue(ftpToValue);
						break;
				}
			} else {
				// convert values to text
				switch(selectedTargetType) {
					case 0:
						// The picker index is stored as is, and the text shows the index times
						// STEP.
						powerValue = valuePicker.getValue();
						valueText.setText(scaledIntText(powerValue, TargetPower.STEP));
						break;
					case 1:
						powerFromValue = valueFromPicker.getValue();
						powerToValue = valueToPicker.getValue();
						valueFromText.setText(scaledIntText(powerFromValue, TargetPower.STEP));
						valueToText.setText(scaledIntText(powerToValue, TargetPower.STEP));
						break;
					case 2:
						gradeValue = valuePicker.getValue();
						valueText.setText(scaledFloatText(gradeValue, TargetGrade.STEP));
						break;
					case 3:
						gradeFromValue = valueFromPicker.getValue();
						gradeToValue = valueToPicker.getValue();
						valueFromText.setText(scaledFloatText(gradeFromValue, TargetGrade.STEP));
						valueToText.setText(scaledFloatText(gradeToValue, TargetGrade.STEP));
						break;
					case 4:
						ftpValue = valuePicker.getValue();
						valueText.setText(scaledIntText(ftpValue, TargetFTP.STEP));
						break;
					case 5:
						ftpFromValue = valueFromPicker.getValue();
						ftpToValue = valueToPicker.getValue();
						valueFromText.setText(scaledIntText(ftpFromValue, TargetFTP.STEP));
						valueToText.setText(scaledIntText(ftpToValue, TargetFTP.STEP));
						break;
				}
			}
			textInputMode = !textInputMode;
			setTextInputMode(textInputMode);
			// Persists the mode so the next dialog opens the same way.
			ICW.from(getContext()).setSegmentTextEditMode(textInputMode);
		} else if(v == getButton(BUTTON_POSITIVE)) {
			// The duration comes from the three pickers; a total of zero shows a toast and returns
			// with the dialog still open.
			Segment.LengthDuration length = Segment.LengthDuration.from(hourPicker.getValue(), minutePicker.getValue(), secondPicker.getValue());

			// The spinner position, not selectedTargetType, decides which kind of target is built.
			int targetType = targetTypeSpinner.getSelectedItemPosition();
			int p1, p2;
			float g1, g2;

			if(length.duration == 0) {
				Toast.makeText(getContext(), R.string.workout_designer_zero_duration, Toast.LENGTH_SHORT).show();
				return;
			}

			// A null segment means a new Segment is created here; the create flag passed below is
			// true exactly in that case.
			Segment result = segment == null ? new Segment() : segment;
			Target target;

			switch(targetType) {
				case 0:
					// Text mode takes the typed number rounded to a whole unit, not snapped to
					// STEP, while picker mode turns the index back into a value. Any out-of-range
					// value shows a toast and returns with the dialog still open.
					p1 = textInputMode ? parseIntText(valueText) : valuePicker.getValue() * TargetPower.STEP;
					if(isPowerOutOfRange(p1)) return;
					target = new Segment.TargetPower(p1);
					break;
				case 1:
					p1 = textInputMode ? parseIntText(valueFromText) : valueFromPicker.getValue() * TargetPower.STEP;
					if(isPowerOutOfRange(p1)) return;
					p2 = textInputMode ? parseIntText(valueToText) : valueToPicker.getValue() * TargetPower.STEP;
					if(isPowerOutOfRange(p2)) return;
					target = new Segment.TargetPowerRamp(p1, p2);
					break;
				case 2:
					// Text mode snaps grades to a multiple of TargetGrade.STEP; e.g. 2.3 with a
					// step of 0.5 becomes 2.5.
					g1 = textInputMode ? parseGradeText(valueText, TargetGrade.STEP) : valuePicker.getValue() * TargetGrade.STEP;
					if(isGradeOutOfRange(g1)) return;
					target = new Segment.TargetGrade(g1);
					break;
				case 3:
					g1 = textInputMode ? parseGradeText(valueFromText, TargetGrade.STEP) : valueFromPicker.getValue() * TargetGrade.STEP;
					if(isGradeOutOfRange(g1)) return;
					g2 = textInputMode ? parseGradeText(valueToText, TargetGrade.STEP) : valueToPicker.getValue() * TargetGrade.STEP;
					if(isGradeOutOfRange(g2)) return;
					target = new Segment.TargetGradeRamp(g1, g2);
					break;
				case 4:
					// FTP follows the same path as power, using TargetFTP's step and limit.
					p1 = textInputMode ? parseIntText(valueText) : valuePicker.getValue() * TargetFTP.STEP;
					if(isFtpOutOfRange(p1)) return;
					target = new Segment.TargetFTP(p1);
					break;
				case 5:
					p1 = textInputMode ? parseIntText(valueFromText) : valueFromPicker.getValue() * TargetFTP.STEP;
					if(isFtpOutOfRange(p1)) return;
					p2 = textInputMode ? parseIntText(valueToText) : valueToPicker.getValue() * TargetFTP.STEP;
					if(isFtpOutOfRange(p2)) return;
					target = new Segment.TargetFTPRamp(p1, p2);
					break;
				default:
					// Any spinner position outside 0 to 5 is treated as an error.
					throw new RuntimeException();
			}
			// Set only now, so a refused target leaves an existing segment unchanged.
			result.setLength(length);
			result.setTarget(target);
			result.setComment(commentText.getText().toString());
			// When editing, this passes the very object it was given, so the caller sees the
			// change in place; the dialog then closes.
			listener.onSegmentConfirmed(result, result != segment);
			dismiss();
		} else if(v == getButton(BUTTON_NEGATIVE)) {
			// The cancel button reports and then closes; the back key and other cancels reach
			// onCancel instead.
			listener.onSegmentCancelled();
			dismiss();
		}
	}

	/**
	 * Called for cancels that bypass the buttons, such as the back key; the dialog closes itself,
	 * so this only informs the listener.
	 */
	public void onCancel(DialogInterface dialog) {
		listener.onSegmentCancelled();
	}

	/**
	 * Checks only the upper bound; the toast names the limit as formatted by TargetPower.format.
	 */
	private boolean isPowerOutOfRange(int power) {
		if(power > TargetPower.MAX_SELECTION) {
			Toast.makeText(getContext(), getContext().getString(R.string.dlg_segment_detail_value_too_high, new Segment.TargetPower(TargetPower.MAX_SELECTION).format(getContext())), Toast.LENGTH_LONG).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same check as for power, against TargetFTP's limit.
	 */
	private boolean isFtpOutOfRange(int ftp) {
		if(ftp > TargetFTP.MAX_SELECTION) {
			Toast.makeText(getContext(), getContext().getString(R.string.dlg_segment_detail_value_too_high, new Segment.TargetFTP(TargetFTP.MAX_SELECTION).format(getContext())), Toast.LENGTH_LONG).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Same check for grades; the float value is compared with TargetGrade's limit.
	 */
	private boolean isGradeOutOfRange(float grade) {
		if(grade > TargetGrade.MAX_SELECTION) {
			Toast.makeText(getContext(), getContext().getString(R.string.dlg_segment_detail_value_too_high, new Segment.TargetGrade(TargetGrade.MAX_SELECTION).format(getContext())), Toast.LENGTH_LONG).show();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Switches all three picker and text pairs together; whether the fixed or the ramp group is
	 * visible is set separately in onItemSelected.
	 */
	private void setTextInputMode(boolean enabled) {
		if(enabled) {
			valuePicker.setVisibility(View.GONE);
			valueText.setVisibility(View.VISIBLE);
			valueUnitText.setVisibility(View.VISIBLE);
			valueFromPicker.setVisibility(View.GONE);
			valueFromText.setVisibility(View.VISIBLE);
			valueFromUnitText.setVisibility(View.VISIBLE);
			valueToPicker.setVisibility(View.GONE);
			valueToText.setVisibility(View.VISIBLE);
			valueToUnitText.setVisibility(View.VISIBLE);
		} else {
			valuePicker.setVisibility(View.VISIBLE);
			valueText.setVisibility(View.GONE);
			valueUnitText.setVisibility(View.GONE);
			valueFromPicker.setVisibility(View.VISIBLE);
			valueFromText.setVisibility(View.GONE);
			valueFromUnitText.setVisibility(View.GONE);
			valueToPicker.setVisibility(View.VISIBLE);
			valueToText.setVisibility(View.GONE);
			valueToUnitText.setVisibility(View.GONE);
		}
	}

	/**
	 * Saves the outgoing kind's values into its fields, then loads the incoming kind's values into
	 * the pickers and text and sets the unit labels. Fixed kinds count as mode 0 and ramps as mode
	 * 1; the value and ramp groups swap, with slide animations, only when the mode changes.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		// With no previous selection (-1), nothing is saved and the old mode counts as fixed.
		int oldMode = 0;
		switch(selectedTargetType) {
			case 0:
				oldMode = 0;
				powerValue = textInputMode ? parseIndexText(valueText, TargetPower.STEP) : valuePicker.getValue();
				break;
			case 1:
				oldMode = 1;
				powerFromValue = textInputMode ? parseIndexText(valueFromText, TargetPower.STEP) : valueFromPicker.getValue();
				powerToValue = textInputMode ? parseIndexText(valueToText, TargetPower.STEP) : valueToPicker.getValue();
				break;
			case 2:
				oldMode = 0;
				gradeValue = textInputMode ? parseIndexText(valueText, TargetGrade.STEP) : valuePicker.getValue();
				break;
			case 3:
				oldMode = 1;
				gradeFromValue = textInputMode ? parseIndexText(valueFromText, TargetGrade.STEP) : valueFromPicker.getValue();
				gradeToValue = textInputMode ? parseIndexText(valueToText, TargetGrade.STEP) : valueToPicker.getValue();
				break;
			case 4:
				oldMode = 0;
				ftpValue = textInputMode ? parseIndexText(valueText, TargetFTP.STEP) : valuePicker.getValue();
				break;
			case 5:
				oldMode = 1;
				ftpFromValue = textInputMode ? parseIndexText(valueFromText, TargetFTP.STEP) : valueFromPicker.getValue();
				ftpToValue = textInputMode ? parseIndexText(valueToText, TargetFTP.STEP) : valueToPicker.getValue();
				break;
		}
		// Updated before the new kind is set up, so later toggles and saves act on it.
		selectedTargetType = position;

		int newMode = 0;
		String u;
		switch(position) {
			case 0:
				// All kinds share the same pickers, so their labels are rebuilt on every change;
				// label i reads i times STEP.
				String[] values = buildIntLabels(TargetPower.MAX_SELECTION, TargetPower.STEP, "W");
				setupPicker(valuePicker, values, powerValue);
				valueText.setText(scaledIntText(powerValue, TargetPower.STEP));
				u = "W";
				newMode = 0;
				break;
			case 1:
				values = buildIntLabels(TargetPower.MAX_SELECTION, TargetPower.STEP, "W");
				setupPicker(valueFromPicker, values, powerFromValue);
				setupPicker(valueToPicker, values, powerToValue);
				valueFromText.setText(scaledIntText(powerFromValue, TargetPower.STEP));
				valueToText.setText(scaledIntText(powerToValue, TargetPower.STEP));
				u = "W";
				newMode = 1;
				break;
			case 2:
				u = "%";
				newMode = 0;
				values = buildFloatLabels(TargetGrade.MAX_SELECTION, TargetGrade.STEP, "%");
				setupPicker(valuePicker, values, gradeValue);
				valueText.setText(scaledFloatText(gradeValue, TargetGrade.STEP));
				break;
			case 3:
				u = "%";
				newMode = 1;
				values = buildFloatLabels(TargetGrade.MAX_SELECTION, TargetGrade.STEP, "%");
				setupPicker(valueFromPicker, values, gradeFromValue);
				setupPicker(valueToPicker, values, gradeToValue);
				valueFromText.setText(scaledFloatText(gradeFromValue, TargetGrade.STEP));
				valueToText.setText(scaledFloatText(gradeToValue, TargetGrade.STEP));
				break;
			case 4:
				u = "%";
				newMode = 0;
				values = buildIntLabels(TargetFTP.MAX_SELECTION, TargetFTP.STEP, "%");
				setupPicker(valuePicker, values, ftpValue);
				valueText.setText(scaledIntText(ftpValue, TargetFTP.STEP));
				break;
			case 5:
				u = "%";
				newMode = 1;
				values = buildIntLabels(TargetFTP.MAX_SELECTION, TargetFTP.STEP, "%");
				setupPicker(valueFromPicker, values, ftpFromValue);
				setupPicker(valueToPicker, values, ftpToValue);
				valueFromText.setText(scaledIntText(ftpFromValue, TargetFTP.STEP));
				valueToText.setText(scaledIntText(ftpToValue, TargetFTP.STEP));
				break;
			default:
				// Any position outside 0 to 5 is treated as an error.
				throw new RuntimeException();
		}
		valueUnitText.setText(u);
		valueFromUnitText.setText(u);
		valueToUnitText.setText(u);

		// E.g. power (0) to power ramp (1) changes mode and animates, while power to FTP leaves
		// the fixed group as it is.
		if(oldMode != newMode) {
			View toShow = (newMode != 0 ? valueRampGroup : valueGroup);
			View toHide = (newMode != 0 ? valueGroup : valueRampGroup);
			toShow.setVisibility(View.VISIBLE);
			toHide.setVisibility(View.GONE);
			toShow.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_in_left));
			toHide.startAnimation(AnimationUtils.loadAnimation(getContext(), android.R.anim.slide_out_right));
		}
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}

	/**
	 * Builds one label for each multiple of step from 0 up to limit; e.g. a limit of 20 and a step
	 * of 5 give five labels, "0 W" to "20 W". A limit that is not a multiple of step is cut back
	 * to the last multiple below it.
	 */
	private static String[] buildIntLabels(int limit, int step, String suffix) {
		String[] str = new String[limit / step + 1];
		for(int i=0,p=0; p<=limit; i++,p+=step) {
			str[i] = String.valueOf(p) + " " + suffix;
		}
		return str;
	}

	/**
	 * Float version of the same; a limit of 20 and a step of 0.5 give 41 labels, "0.0 %" to "20.0
	 * %".
	 */
	private static String[] buildFloatLabels(int limit, float step, String suffix) {
		String[] str = new String[(int)(1f + limit / step)];
		int i = 0;
		for(float p=0f; p<=limit; p+=step, i++) {
			str[i] = String.valueOf(p) + " " + suffix;
		}
		return str;
	}

	/**
	 * Shrinks the range to 0..0 before swapping in the label array, so the range never exceeds the
	 * new array; it then widens the range to the array and restores the saved index.
	 */
	private static void setupPicker(NumberPicker picker, String[] values, int value) {
		picker.setValue(0);
		picker.setMaxValue(0);
		picker.setDisplayedValues(values);
		picker.setMaxValue(values.length-1);
		picker.setValue(value);
	}

	/**
	 * Accepts a comma as decimal mark and rounds to the nearest integer, e.g. "212,6" gives 213;
	 * empty or unparsable text yields 0.
	 */
	private static int parseIntText(EditText text) {
		try {
			return Math.round(Float.parseFloat(text.getText().toString().replace(',', '.')));
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Returns the typed grade snapped to a multiple of snap; e.g. "-1.2" with a snap of 0.5 gives
	 * -2.4, which rounds to -2, so the result is -1.0. Invalid text yields 0.
	 */
	private static float parseGradeText(EditText text, float snap) {
		try {
			int g = Math.round(Float.parseFloat(text.getText().toString().replace(',', '.')) / snap);
			return g * snap;
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * "2.3" with snap 0.5 gives 5.
	 */
	private static int parseIndexText(EditText text, float snap) {
		// The result is a picker index, not a value; a comma counts as decimal mark, and
		// unparsable text yields index 0.
		try {
			return Math.round(Float.parseFloat(text.getText().toString().replace(',', '.')) / snap);
		} catch(NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * Turns an index back into the shown value, e.g. index 42 with a scale of 5 gives "210".
	 */
	private static String scaledIntText(int value, int scale) {
		return String.valueOf(value * scale);
	}

	/**
	 * The float form always carries a decimal, e.g. index 6 with a scale of 0.5 gives "3.0".
	 */
	private static String scaledFloatText(int value, float scale) {
		return String.valueOf(value * scale);
	}

	/**
	 * Pads duration fields to two digits, so 5 shows as "05".
	 */
	private NumberPicker.Formatter valueFormatter = new NumberPicker.Formatter() {
		private DecimalFormat decimalFormat = new DecimalFormat("00");

		@Override
		public String format(int value) {
			return decimalFormat.format(value);
		}
	};

}
