/*
 * Draws a workout as a chart, with all times in ms. Segments are laid end to end from time 0, and
 * each is drawn as a path whose top runs from its target's start level to its end level; the
 * recorded series and a selection band go on top. The visible window is the whole span
 * (FULL_SCALE) or a slice of at most ZOOM_WIDTH starting at viewStart, and timeToX and xToTime
 * convert through that window for both drawing and touch. When interactive, a GestureDetector
 * reports taps and long presses on a segment and scrolls the zoomed window, and an unconsumed long
 * press drags a segment. Setters only store state and invalidate.
 */
package net.aldaro.indoorcyclingworkout.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;

import net.aldaro.indoorcyclingworkout.ICW;
import net.aldaro.indoorcyclingworkout.ResourceIds;
import net.aldaro.indoorcyclingworkout.data.DatedFloatArray;
import net.aldaro.indoorcyclingworkout.data.Segment;
import net.aldaro.indoorcyclingworkout.data.Units;
import net.aldaro.indoorcyclingworkout.data.Workout;

/**
 * Chart of a workout: one block per segment over its time span (a ramp as a slope), the recorded
 * series as lines over the blocks, an optional cursor and a readout of values. All times are in ms.
 * The layout attributes are read by index from ResourceIds.Styleable.WorkoutView; drawingStyle 1
 * draws the blocks as outlines, verticalScaleMode 1 uses the fixed MAX_DISPLAY scales of the
 * targets instead of the workout's own maximum.
 */
public class WorkoutView extends View {
	public interface WorkoutListener {
		void onSegmentTapped(Segment segment);
		// Returns true to consume the long press; otherwise the segment is dragged to a new place.
		boolean onSegmentLongPressed(Segment segment);
		void onSegmentDoubleTapped(Segment segment);
		void onRangeChanged(int from, int to);
		void onTouchDown();
		void onTouchUp();
		void onSegmentsReordered();
	}

	public enum HorizontalScale {
		FULL_SCALE, ZOOMED
	}

	// width of the window shown when zoomed
	private static final int ZOOM_WIDTH = 600000;

	private Workout workout;
	/**
	 * FTP in watts; FTP targets are percentages of it, so 0 draws them at zero height.
	 */
	private int ftp;
	/**
	 * Drawn in the highlight paint, like the dragged segment.
	 */
	private Segment selectedSegment;
	private WorkoutListener listener;
	private HorizontalScale horizontalScale;
	/**
	 * Requested start in ms; getViewStart clamps it, and FULL_SCALE ignores it.
	 */
	private int viewStart;
	/**
	 * Time range drawn as a translucent band; nothing is drawn unless to is after from.
	 */
	private int selectionFrom, selectionTo;

	/**
	 * Any of these may be null; it is then not drawn and reads 0 in the cursor readout.
	 */
	private DatedFloatArray heartRate, power, cadence, speed;
	private boolean showCursor;
	// in percent of the range shown, -1 until a position is chosen
	private int cursorPosition = -1;
	/**
	 * Readout values set from outside, in the order heart rate, power, cadence, speed; a cursor
	 * with a position computes its own values instead.
	 */
	private float[] cursorValues;

	/**
	 * Set from the layout attributes; outline switches the block paints to stroke, and
	 * fixedVerticalScale selects the MAX_DISPLAY scales.
	 */
	private boolean displayLabels, displayXAxis, displayYAxis, outline, fixedVerticalScale, interactive;
	private Units units;

	private GestureDetector gestureDetector;
	/**
	 * Segment picked up by an unconsumed long press; while it is non-null, move events reorder the
	 * workout.
	 */
	private Segment draggedSegment;
	/**
	 * Set when a drag actually changed the order, so onSegmentsReordered fires only then.
	 */
	private boolean reordered;

	private Paint blockPaint, selectedPaint, rangePaint, textPaint, axisPaint, cursorPaint;
	private Paint heartRatePaint, powerPaint, cadencePaint, speedPaint;
	/**
	 * Shared by onDraw and drawSeries; each use resets it first.
	 */
	private Path path = new Path();

	public WorkoutView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor, metric units are used instead of asking ICW.
		units = isInEditMode() ? Units.METRIC : ICW.from(context).getUnits();

		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Styleable.WorkoutView);
		try {
			displayLabels = a.getBoolean(ResourceIds.Styleable.WorkoutView_displayLabels, false);
			displayXAxis = a.getBoolean(ResourceIds.Styleable.WorkoutView_displayXAxis, false);
			displayYAxis = a.getBoolean(ResourceIds.Styleable.WorkoutView_displayYAxis, false);
			outline = a.getInt(ResourceIds.Styleable.WorkoutView_drawingStyle, 0) == 1;
			// The attribute's integer is used as an index into HorizontalScale: 0 is FULL_SCALE, 1
			// is ZOOMED.
			horizontalScale = HorizontalScale.values()[a.getInt(ResourceIds.Styleable.WorkoutView_horizontalScaleMode, 0)];
			interactive = a.getBoolean(ResourceIds.Styleable.WorkoutView_interactive, false);
			fixedVerticalScale = a.getInt(ResourceIds.Styleable.WorkoutView_verticalScaleMode, 0) == 1;
		} finally {
			// Recycled in finally, so the TypedArray is given back even if reading fails.
			a.recycle();
		}

		// All paints share a 12sp text size scaled for the display, and a stroke width of a sixth
		// of it.
		float textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		blockPaint = newPaint(Color.rgb(0x33, 0x77, 0xbb), textSize);
		blockPaint.setStyle(outline ? Paint.Style.STROKE : Paint.Style.FILL);
		selectedPaint = newPaint(Color.rgb(0xff, 0x99, 0x22), textSize);
		// The selected block uses the same fill or outline style as the others.
		selectedPaint.setStyle(blockPaint.getStyle());
		rangePaint = newPaint(Color.argb(0x60, 0xff, 0xff, 0xff), textSize);
		textPaint = newPaint(Color.WHITE, textSize);
		axisPaint = newPaint(Color.GRAY, textSize);
		cursorPaint = newPaint(Color.WHITE, textSize);
		heartRatePaint = newPaint(Color.rgb(0xee, 0x22, 0x22), textSize);
		powerPaint = newPaint(Color.rgb(0xff, 0xdd, 0x00), textSize);
		cadencePaint = newPaint(Color.rgb(0x22, 0xcc, 0x44), textSize);
		speedPaint = newPaint(Color.rgb(0x22, 0xdd, 0xee), textSize);

		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Returning true on down is what lets the detector go on to report taps, long
				// presses and scrolls.
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// getSegmentAtX gives null while there is no workout or the view has no width, and
				// the listener gets that null.
				if(listener != null) listener.onSegmentTapped(getSegmentAtX(e.getX()));
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if(listener != null) listener.onSegmentDoubleTapped(getSegmentAtX(e.getX()));
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				Segment segment = getSegmentAtX(e.getX());
				// The listener may consume the long press; otherwise a segment under the finger
				// starts a drag, which onTouchEvent carries on with each move.
				boolean consumed = listener != null && listener.onSegmentLongPressed(segment);
				if(!consumed && segment != null) {
					draggedSegment = segment;
					reordered = false;
					invalidate();
				}
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if(horizontalScale == HorizontalScale.ZOOMED && getWidth() > 0) {
					// distanceX is in pixels, positive when the finger moves left, and becomes ms
					// through the window's ms per pixel; e.g. a 600000 ms window on 1200 px is 500
					// ms per px, so 10 px moves the start by 5000 ms.
					scrollToTime(getViewStart() + (int) (distanceX * getViewWidth() / getWidth()));
				}
				return true;
			}
		});
	}

	private static Paint newPaint(int color, float textSize) {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setTextSize(textSize);
		paint.setStrokeWidth(textSize / 6);
		return paint;
	}

	/**
	 * The segments are read on every draw, so later changes to them show after updateWorkout.
	 */
	public void setWorkout(Workout workout) {
		this.workout = workout;
		invalidate();
	}

	public void setFTP(int ftp) {
		this.ftp = ftp;
		invalidate();
	}

	/**
	 * To call when the workout's segments changed.
	 */
	public void updateWorkout() {
		// Nothing is cached, so a redraw is all it takes to show changed segments or new series
		// points.
		invalidate();
	}

	public Segment getSelectedSegment() {
		return selectedSegment;
	}

	public void setSelectedSegment(Segment segment) {
		selectedSegment = segment;
		invalidate();
	}

	public void setListener(WorkoutListener listener) {
		this.listener = listener;
	}

	public void setHorizontalScaleMode(HorizontalScale horizontalScale) {
		this.horizontalScale = horizontalScale;
		invalidate();
	}

	/**
	 * Times in ms; an empty or reversed range draws no band.
	 */
	public void setSelectionRange(int from, int to) {
		selectionFrom = from;
		selectionTo = to;
		invalidate();
	}

	/**
	 * Scrolls a zoomed view so that the time is in its middle.
	 */
	public void centerOnTime(int time) {
		if(horizontalScale == HorizontalScale.ZOOMED) {
			// E.g. with a 600000 ms window, time 900000 asks for start 600000, which scrollToTime
			// then clamps to the end of the workout.
			scrollToTime(time - getViewWidth() / 2);
		}
	}

	public void setSeries(DatedFloatArray heartRate, DatedFloatArray power, DatedFloatArray cadence, DatedFloatArray speed) {
		// Takes heart rate first and passes on to setDataSeries, which takes power first; both
		// store the same four series.
		setDataSeries(power, heartRate, cadence, speed);
	}

	public void setDataSeries(DatedFloatArray power, DatedFloatArray heartRate, DatedFloatArray cadence, DatedFloatArray speed) {
		this.heartRate = heartRate;
		this.power = power;
		this.cadence = cadence;
		this.speed = speed;
		invalidate();
	}

	/**
	 * To call when points were added to the series.
	 */
	public void refreshSeries() {
		invalidate();
	}

	public void setShowCursor(boolean showCursor) {
		this.showCursor = showCursor;
		invalidate();
	}

	/**
	 * The position is in percent of the range shown; the readout then gives the series' values
	 * there.
	 */
	public void setCursorPosition(int position) {
		// A negative value turns the cursor off, and the readout goes back to the setCursorValues
		// numbers.
		cursorPosition = position;
		invalidate();
	}

	public void setCursorValues(float heartRate, float power, float cadence, float speed) {
		// The order must match the readout's paints: heart rate, power, cadence, speed.
		cursorValues = new float[] {heartRate, power, cadence, speed};
		invalidate();
	}

	private int getTotalTime() {
		// The span is the longer of the workout and the last point of any series, taking each
		// series' last point as its latest; e.g. a 3600000 ms workout with power up to 3700000
		// gives 3700000.
		int total = workout == null ? 0 : workout.getTotalDuration();
		for(DatedFloatArray data : new DatedFloatArray[] {heartRate, power, cadence, speed}) {
			if(data != null && data.getLength() > 0) {
				total = Math.max(total, data.getDateAt(data.getLength() - 1));
			}
		}
		return total;
	}

	private int getViewWidth() {
		int total = getTotalTime();
		// When zoomed, the window is ZOOM_WIDTH, or the whole span if that is shorter; e.g. a
		// total of 300000 gives 300000, and 3600000 gives 600000.
		return horizontalScale == HorizontalScale.ZOOMED ? Math.min(ZOOM_WIDTH, total) : total;
	}

	private int getViewStart() {
		if(horizontalScale == HorizontalScale.FULL_SCALE) return 0;
		// Clamped to [0, total - width] so the window never runs past either end; e.g. total
		// 3600000, width 600000 and a requested start of 3500000 give 3000000.
		return Math.max(0, Math.min(viewStart, getTotalTime() - getViewWidth()));
	}

	/**
	 * Writes the clamped start back into viewStart so it cannot drift out of range, and tells the
	 * listener the new range only when the visible start really changed.
	 */
	private void scrollToTime(int start) {
		int previous = getViewStart();
		viewStart = start;
		int current = getViewStart();
		viewStart = current;
		if(current != previous) {
			invalidate();
			if(listener != null) listener.onRangeChanged(current, current + getViewWidth());
		}
	}

	private float timeToX(int time) {
		// E.g. start 600000, window 600000 and 1200 px: time 900000 maps to x 600; the float
		// product cannot overflow the way an int product could.
		return (float) (time - getViewStart()) * getWidth() / getViewWidth();
	}

	private int xToTime(float x) {
		// Inverse of timeToX; the float product avoids int overflow, and the result is truncated
		// to whole ms.
		return getViewStart() + (int) (x * getViewWidth() / getWidth());
	}

	private Segment getSegmentAtX(float x) {
		return workout == null || getWidth() == 0 ? null : workout.getSegmentAt(xToTime(x));
	}

	private static int getDuration(Segment segment) {
		// Every segment is expected to have a LengthDuration; any other length type makes this
		// cast throw.
		return ((Segment.LengthDuration) segment.getLength()).duration;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A view that is not interactive leaves touches to View's default handling.
		if(!interactive) return super.onTouchEvent(event);
		int action = event.getActionMasked();
		// onTouchDown is sent before the detector sees the event.
		if(action == MotionEvent.ACTION_DOWN && listener != null) listener.onTouchDown();
		gestureDetector.onTouchEvent(event);
		// While a segment is dragged, every move event reorders the workout live through dragTo.
		if(draggedSegment != null && action == MotionEvent.ACTION_MOVE) {
			dragTo(xToTime(event.getX()));
		}
		// Up or cancel ends any drag; onSegmentsReordered fires only if the order changed, and
		// onTouchUp always follows.
		if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if(draggedSegment != null) {
				draggedSegment = null;
				invalidate();
				if(reordered && listener != null) listener.onSegmentsReordered();
			}
			if(listener != null) listener.onTouchUp();
		}
		// Always consumes the event, so the view keeps getting the whole gesture.
		return true;
	}

	/**
	 * Puts the dragged segment after every other segment whose middle is before the time; the
	 * move keeps that true, so the order does not flip back and forth under a still finger.
	 */
	private void dragTo(int time) {
		// Reorders the workout's own list in place; that order is what sets each segment's start
		// time.
		List<Segment> segments = workout.getSegments();
		int index = 0;
		int start = 0;
		for(Segment s : segments) {
			int duration = getDuration(s);
			// index counts the other segments whose middle is before the time. E.g. durations
			// 60000, 120000 and 60000, with the last dragged to 100000: only the first middle
			// (30000) is before it, the second's is 120000, so it moves to index 1.
			if(s != draggedSegment && start + duration / 2 < time) index++;
			start += duration;
		}
		if(index != segments.indexOf(draggedSegment)) {
			// index counts only the other segments, so it is the right position in the list once
			// the dragged segment is removed.
			segments.remove(draggedSegment);
			segments.add(index, draggedSegment);
			reordered = true;
			invalidate();
		}
	}

	/**
	 * Height of a target as a fraction of the chart: watts over the power scale, grade on its own
	 * scale from -MAX_DISPLAY to +MAX_DISPLAY.
	 */
	private float getLevel(Segment.Target target, boolean end, float powerMax) {
		if(target instanceof Segment.TargetGrade || target instanceof Segment.TargetGradeRamp) {
			double grade = target instanceof Segment.TargetGrade ? ((Segment.TargetGrade) target).grade
				: end ? ((Segment.TargetGradeRamp) target).gradeTo : ((Segment.TargetGradeRamp) target).gradeFrom;
			// Grade maps linearly, so -MAX_DISPLAY is the bottom, 0 the middle and +MAX_DISPLAY
			// the top; e.g. grade 0 gives 0.5.
			return (float) ((grade + Segment.TargetGrade.MAX_DISPLAY) / (2 * Segment.TargetGrade.MAX_DISPLAY));
		}
		// Every other target is watts over the power scale; a target that getWatts does not know
		// gives 0.
		return getWatts(target, end) / powerMax;
	}

	private float getWatts(Segment.Target target, boolean end) {
		if(target instanceof Segment.TargetPower) {
			return ((Segment.TargetPower) target).power;
		} else if(target instanceof Segment.TargetPowerRamp) {
			Segment.TargetPowerRamp ramp = (Segment.TargetPowerRamp) target;
			return end ? ramp.powerTo : ramp.powerFrom;
		} else if(target instanceof Segment.TargetFTP) {
			// FTP targets are percentages: 75 with an FTP of 200 gives 150 W.
			return ((Segment.TargetFTP) target).ftp * ftp / 100f;
		} else if(target instanceof Segment.TargetFTPRamp) {
			Segment.TargetFTPRamp ramp = (Segment.TargetFTPRamp) target;
			return (end ? ramp.ftpTo : ramp.ftpFrom) * ftp / 100f;
		}
		return 0;
	}

	private float getPowerMax() {
		float max;
		if(fixedVerticalScale) {
			// Fixed scale: the larger of the absolute power limit and the FTP-percentage limit at
			// the current FTP, so it does not depend on the workout.
			max = Math.max(Segment.TargetPower.MAX_DISPLAY, ftp * Segment.TargetFTP.MAX_DISPLAY / 100f);
		} else {
			// Otherwise the highest recorded power or target watts at either end, plus 20%
			// headroom; e.g. a highest of 250 W gives a 300 W scale.
			max = power == null ? 0 : power.getValueMax();
			if(workout != null) {
				for(Segment s : workout.getSegments()) {
					max = Math.max(max, Math.max(getWatts(s.getTarget(), false), getWatts(s.getTarget(), true)));
				}
			}
			max *= 1.2f;
		}
		// Never 0, so the divisions by it stay finite; an empty chart uses 1.
		return max > 0 ? max : 1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int viewWidth = getViewWidth();
		// Nothing is drawn with no time span or before layout; this also guards the divisions by
		// the window width in timeToX.
		if(viewWidth <= 0 || getWidth() == 0) return;
		int viewStart = getViewStart();
		// Leaves a line above the chart for the readout, and room below for time labels only when
		// the x axis is shown.
		float top = textPaint.getTextSize() * 1.5f;
		float bottom = getHeight() - (displayXAxis ? textPaint.getTextSize() * 1.5f : 0);
		float chartHeight = bottom - top;
		float powerMax = getPowerMax();

		if(displayYAxis) {
			// Gridlines every 100 W above a 300 W scale, otherwise every 50 W; e.g. a scale of
			// exactly 300 gives lines at 50 to 250.
			int step = powerMax > 300 ? 100 : 50;
			for(int watts = step; watts < powerMax; watts += step) {
				float y = bottom - watts / powerMax * chartHeight;
				canvas.drawLine(0, y, getWidth(), y, axisPaint);
				canvas.drawText(units.formatPower(watts), 2, y - 2, axisPaint);
			}
		}

		if(workout != null) {
			int start = 0;
			for(Segment s : workout.getSegments()) {
				int end = start + getDuration(s);
				// Only segments that overlap the window are drawn, but start still advances for
				// every segment.
				if(end > viewStart && start < viewStart + viewWidth) {
					float x0 = timeToX(start);
					float x1 = timeToX(end);
					// Levels are clamped to [0, 1], so a target above the scale is drawn at the
					// top instead of off the chart.
					float y0 = bottom - Math.min(1, Math.max(0, getLevel(s.getTarget(), false, powerMax))) * chartHeight;
					float y1 = bottom - Math.min(1, Math.max(0, getLevel(s.getTarget(), true, powerMax))) * chartHeight;
					path.reset();
					// The path goes from the bottom left up to the start level, across to the end
					// level and back down, so a flat target is a rectangle and a ramp a trapezoid.
					path.moveTo(x0, bottom);
					path.lineTo(x0, y0);
					path.lineTo(x1, y1);
					path.lineTo(x1, bottom);
					path.close();
					canvas.drawPath(path, s == selectedSegment || s == draggedSegment ? selectedPaint : blockPaint);
					if(displayLabels) {
						String label = s.getTarget().format(getContext());
						// The label is drawn only when it fits in the block's width, just above
						// its higher corner.
						if(textPaint.measureText(label) < x1 - x0) {
							canvas.drawText(label, x0 + 2, Math.min(y0, y1) - 4, textPaint);
						}
					}
				}
				start = end;
			}
		}

		if(selectionTo > selectionFrom) {
			canvas.drawRect(timeToX(selectionFrom), top, timeToX(selectionTo), bottom, rangePaint);
		}

		// Power shares the blocks' scale so recorded power lines up with the targets; a max of 0
		// makes each other series use its own scale.
		drawSeries(canvas, heartRate, heartRatePaint, bottom, chartHeight, 0);
		drawSeries(canvas, power, powerPaint, bottom, chartHeight, powerMax);
		drawSeries(canvas, cadence, cadencePaint, bottom, chartHeight, 0);
		drawSeries(canvas, speed, speedPaint, bottom, chartHeight, 0);

		float[] values = cursorValues;
		if(cursorPosition >= 0) {
			// Cursor percent to time: 50 with start 600000 and width 600000 gives 900000; long
			// keeps width times 100 from overflowing an int.
			int time = viewStart + (int) ((long) viewWidth * cursorPosition / 100);
			// With a cursor, the readout shows the series' values at that time, overriding
			// setCursorValues.
			values = new float[] {getValueAt(heartRate, time), getValueAt(power, time), getValueAt(cadence, time), getValueAt(speed, time)};
			// The line is optional; the readout follows the cursor either way.
			if(showCursor) {
				float x = timeToX(time);
				canvas.drawLine(x, top, x, bottom, cursorPaint);
			}
		}
		if(values != null) {
			String[] texts = {units.formatHeartRate(values[0]), units.formatPower(values[1]), units.formatCadence(values[2]), units.formatSpeed(values[3])};
			Paint[] paints = {heartRatePaint, powerPaint, cadencePaint, speedPaint};
			float x = 2;
			for(int i = 0; i < texts.length; i++) {
				canvas.drawText(texts[i], x, textPaint.getTextSize(), paints[i]);
				// Items run left to right, each followed by a gap of one text size.
				x += paints[i].measureText(texts[i]) + textPaint.getTextSize();
			}
		}

		if(displayXAxis) {
			int step = 60000;
			// The step grows through 1, 2, 5, 10, 15, 30 and 60 minutes until at most 6 steps fit
			// in the window; e.g. a 3600000 ms window has 60, 30, 12, then 6 steps, so labels go
			// every 10 minutes.
			for(int minutes : new int[] {2, 5, 10, 15, 30, 60}) {
				if(viewWidth / step <= 6) break;
				step = minutes * 60000;
			}
			// Starts at the first multiple of the step at or after the window start by rounding
			// up; e.g. start 130000 with step 60000 gives 180000.
			for(int time = (viewStart + step - 1) / step * step; time <= viewStart + viewWidth; time += step) {
				canvas.drawText(Segment.LengthDuration.format(time), timeToX(time) + 2, getHeight() - 4, axisPaint);
			}
		}
	}

	/**
	 * Power is drawn on the blocks' scale (max given); the other series on a scale of their own.
	 */
	private void drawSeries(Canvas canvas, DatedFloatArray data, Paint paint, float bottom, float chartHeight, float max) {
		if(data == null || data.getLength() == 0) return;
		// Each other series uses its own maximum plus 20%; a series whose maximum is not positive
		// is not drawn.
		if(max <= 0) max = data.getValueMax() * 1.2f;
		if(max <= 0) return;
		int viewStart = getViewStart();
		int viewEnd = viewStart + getViewWidth();
		path.reset();
		boolean first = true;
		for(int i = 0; i < data.getLength(); i++) {
			// Relies on date order: a point is skipped while the next one is still before the
			// window, and the loop stops after the first point past the window's end.
			int date = data.getDateAt(i);
			// one point beyond each edge, so the line reaches them
			if(i + 1 < data.getLength() && data.getDateAt(i + 1) < viewStart) continue;
			float x = timeToX(date);
			float y = bottom - Math.min(1, Math.max(0, data.getValueAt(i) / max)) * chartHeight;
			if(first) path.moveTo(x, y); else path.lineTo(x, y);
			first = false;
			if(date > viewEnd) break;
		}
		Paint.Style style = paint.getStyle();
		// Series are always stroked, whatever style the paint had; the old style is put back
		// afterwards.
		paint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, paint);
		paint.setStyle(style);
	}

	/**
	 * Value of the last point at or before the time, 0 when there is none.
	 */
	private static float getValueAt(DatedFloatArray data, int time) {
		// Binary search, so the points must be in date order; e.g. dates 0, 1000, 2000 with time
		// 1500 end on index 1.
		float value = 0;
		if(data == null) return value;
		int low = 0;
		int high = data.getLength() - 1;
		while(low <= high) {
			// The unsigned shift halves the sum correctly even if low + high overflows an int.
			int mid = (low + high) >>> 1;
			if(data.getDateAt(mid) <= time) {
				value = data.getValueAt(mid);
				// After a match the search moves right, looking for a later point that still
				// qualifies.
				low = mid + 1;
			} else {
				high = mid - 1;
			}
		}
		return value;
	}
}
