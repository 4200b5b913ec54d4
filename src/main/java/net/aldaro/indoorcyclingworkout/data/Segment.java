/*
 * Describes one workout step as a comment, a Length and a Target, shaped for Jackson binding. Each
 * polymorphic field is written with a "type" property whose name picks the concrete class when
 * reading. Every class keeps a no-argument constructor and public fields or setters so Jackson can
 * fill it. Length has one form, a duration in milliseconds. Target has fixed and ramped forms of
 * power, FTP and grade, and each form can copy itself, say whether it ramps and render itself
 * through an Android string resource.
 */
package net.aldaro.indoorcyclingworkout.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.text.DecimalFormat;

import net.aldaro.indoorcyclingworkout.R;

public class Segment {
	/**
	 * A JSON length such as {"type":"duration","duration":60000} binds to LengthDuration, since
	 * "duration" is the only name registered here.
	 */
	@JsonSubTypes({
		@JsonSubTypes.Type(value = LengthDuration.class, name = "duration"),
	})
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
	public interface Length {
		
	}
	
	public static class LengthDuration implements Length {
		private static DecimalFormat twoDigitFormat = new DecimalFormat("00");
		// duration in ms
		public int duration;
		
		public LengthDuration() {
			
		}
		
		public LengthDuration(int duration) {
			this.duration = duration;
		}
		
		/**
		 * Each part is taken from the millisecond total, with leftover milliseconds dropped. For
		 * 3725000 ms: 3725000 / 3600000 = 1 hour, (3725000 % 3600000) / 60000 = 2 minutes, and
		 * (3725000 % 60000) / 1000 = 5 seconds.
		 */
		@JsonIgnore public int getHour() {
			return duration / 3600000;
		}
		
		@JsonIgnore public int getMinute() {
			return ((duration % 3600000) / 60000);
		}
		
		@JsonIgnore public int getSecond() {
			return ((duration % 60000) / 1000);
		}
		
		/**
		 * Inverse of the three getters. The sum is an int of milliseconds, so the parts must total
		 * under Integer.MAX_VALUE ms, about 596 hours, or the value wraps.
		 */
		@JsonIgnore public static LengthDuration from(int hour, int minute, int second) {
			return new LengthDuration(hour * 3600000 + minute * 60000 + second * 1000);
		}
		
		@JsonIgnore public String format() {
			return format(duration);
		}
		
		/**
		 * Uses the same arithmetic as the getters, but pads minutes and seconds to two digits and
		 * leaves hours unpadded, so 3725000 gives "1:02:05" and 59000 gives "0:00:59".
		 */
		@JsonIgnore public static String format(int duration) {
			return duration / 3600000 + ":" + twoDigitFormat.format((duration % 3600000) / 60000) + ":" + twoDigitFormat.format((duration % 60000) / 1000);
		}
		
		@Override
		public boolean equals(Object o) {
			// Matches on the exact class, so an instance of a subclass never equals a
			// LengthDuration, even with the same duration.
			return o != null && o.getClass() == LengthDuration.class && ((LengthDuration) o).duration == duration;
		}
	}
	
	/**
	 * Each name here is the value of the "type" property that selects the Target class when
	 * reading JSON.
	 */
	@JsonSubTypes({
		@JsonSubTypes.Type(value = TargetPower.class, name = "power"),
		@JsonSubTypes.Type(value = TargetPowerRamp.class, name = "power_ramp"),
		@JsonSubTypes.Type(value = TargetFTP.class, name = "ftp"),
		@JsonSubTypes.Type(value = TargetFTPRamp.class, name = "ftp_ramp"),
		@JsonSubTypes.Type(value = TargetGrade.class, name = "grade"),
		@JsonSubTypes.Type(value = TargetGradeRamp.class, name = "grade_ramp"),
	})
	@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
	public interface Target {
		// Ramp classes return true and carry a from value and a to value; fixed classes return
		// false and carry a single value.
		@JsonIgnore boolean isRamp();
		// Returns a new instance with the same values. The Segment copy constructor uses it so a
		// copied segment does not share its target.
		Target copy();
		String format(Context context);
	}
	
	public static class TargetPower implements Target {
		public static final int MAX_SELECTION = 1500;
		public static final int MAX_DISPLAY = 600;
		public static final int STEP = 5;
		
		public int power;
		
		public TargetPower() {
			
		}

		public TargetPower(int power) {
			this.power = power;
		}

		public TargetPower copy() {
			return new TargetPower(power);
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == TargetPower.class && ((TargetPower) o).power == power;
		}
		
		@Override
		public String format(Context context) {
			// The power value is passed as the only format argument of the resource string.
			return context.getString(R.string.workout_view_format_power, power);
		}
		
		@Override
		public boolean isRamp() {
			return false;
		}
	}
	
	public static class TargetPowerRamp implements Target {
		public int powerFrom;
		public int powerTo;
		
		public TargetPowerRamp() {
			
		}

		public TargetPowerRamp(int powerFrom, int powerTo) {
			this.powerFrom = powerFrom;
			this.powerTo = powerTo;
		}
		
		public TargetPowerRamp copy() {
			return new TargetPowerRamp(powerFrom, powerTo);
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == TargetPowerRamp.class
				&& ((TargetPowerRamp) o).powerFrom == powerFrom
				&& ((TargetPowerRamp) o).powerTo == powerTo;
		}
		
		@Override
		public String format(Context context) {
			// A ramp whose two ends are equal is rendered with the fixed-power string, so it reads
			// the same as a TargetPower of that value.
			if (powerFrom == powerTo) {
				return context.getString(R.string.workout_view_format_power, powerFrom);
			} else {
				return context.getString(R.string.workout_view_format_power_ramp, powerFrom, powerTo);
			}
		}
		
		@Override
		public boolean isRamp() {
			return true;
		}
	}
	
	public static class TargetFTP implements Target {
		public static final int MAX_SELECTION = 500;
		public static final int MAX_DISPLAY = 200;
		public static final int STEP = 1;
		
		public int ftp;
		
		public TargetFTP() {
			
		}

		public TargetFTP(int ftp) {
			this.ftp = ftp;
		}
		
		public TargetFTP copy() {
			return new TargetFTP(ftp);
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == TargetFTP.class && ((TargetFTP) o).ftp == ftp;
		}
		
		@Override
		public String format(Context context) {
			return context.getString(R.string.workout_view_format_ftp, ftp);
		}
		
		@Override
		public boolean isRamp() {
			return false;
		}
	}
	
	public static class TargetFTPRamp implements Target {
		public int ftpFrom;
		public int ftpTo;
		
		public TargetFTPRamp() {
			
		}

		public TargetFTPRamp(int ftpFrom, int ftpTo) {
			this.ftpFrom = ftpFrom;
			this.ftpTo = ftpTo;
		}
		
		public TargetFTPRamp copy() {
			return new TargetFTPRamp(ftpFrom, ftpTo);
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == TargetFTPRamp.class
				&& ((TargetFTPRamp) o).ftpFrom == ftpFrom
				&& ((TargetFTPRamp) o).ftpTo == ftpTo;
		}
		
		@Override
		public String format(Context context) {
			// Like the power ramp, this falls back to the single-value FTP string when both ends
			// match.
			if (ftpFrom == ftpTo) {
				return context.getString(R.string.workout_view_format_ftp, ftpFrom);
			} else {
				return context.getString(R.string.workout_view_format_ftp_ramp, ftpFrom, ftpTo);
			}
		}
		
		@Override
		public boolean isRamp() {
			return true;
		}
	}
	
	public static class TargetGrade implements Target {
		public static final int MAX_SELECTION = 15;
		public static final int MAX_DISPLAY = 15;
		public static final float STEP = .5f;
		
		/**
		 * Unlike power and FTP, grade is a double, matching the fractional STEP of 0.5.
		 */
		public double grade;
		
		public TargetGrade() {
			
		}

		public TargetGrade(double grade) {
			this.grade = grade;
		}
		
		public TargetGrade copy() {
			return new TargetGrade(grade);
		}
		
		@Override
		public boolean equals(Object o) {
			// Compares the double grades exactly with ==, not within a tolerance.
			return o != null && o.getClass() == TargetGrade.class && ((TargetGrade) o).grade == grade;
		}
		
		@Override
		public String format(Context context) {
			return context.getString(R.string.workout_view_format_grade, grade);
		}
		
		@Override
		public boolean isRamp() {
			return false;
		}
	}
	
	public static class TargetGradeRamp implements Target {
		public double gradeFrom;
		public double gradeTo;
		
		public TargetGradeRamp() {
			
		}

		public TargetGradeRamp(double gradeFrom, double gradeTo) {
			this.gradeFrom = gradeFrom;
			this.gradeTo = gradeTo;
		}
		
		public TargetGradeRamp copy() {
			return new TargetGradeRamp(gradeFrom, gradeTo);
		}
		
		@Override
		public boolean equals(Object o) {
			return o != null && o.getClass() == TargetGradeRamp.class
				&& ((TargetGradeRamp) o).gradeFrom == gradeFrom
				&& ((TargetGradeRamp) o).gradeTo == gradeTo;
		}
		
		@Override
		public String format(Context context) {
			// Equal ends fall back to the single-value grade string, as in the other ramps.
			if (gradeFrom == gradeTo) {
				return context.getString(R.string.workout_view_format_grade, gradeFrom);
			} else {
				return context.getString(R.string.workout_view_format_grade_ramp, gradeFrom, gradeTo);
			}
		}
		
		@Override
		public boolean isRamp() {
			return true;
		}
	}
	
	/**
	 * All three fields stay null after the no-argument constructor until Jackson or the setters
	 * fill them.
	 */
	private String comment;
	private Length length;
	private Target target;
	
	public Segment() {
		
	}

	public Segment(String comment, Length length, Target target) {
		this.comment = comment;
		this.length = length;
		this.target = target;
	}
	
	/**
	 * The comment string and the Length object are shared with s, while the Target is duplicated
	 * through copy(), so s must have a non-null target. Editing the copy's target leaves s
	 * unchanged, but changing a shared LengthDuration's duration affects both segments.
	 */
	public Segment(Segment s) {
		comment = s.getComment();
		length = s.getLength();
		target = s.getTarget().copy();
	}
	
	public String getComment() {
		return comment;
	}
	
	public void setComment(String comment) {
		this.comment = comment;
	}
	
	public Length getLength() {
		return length;
	}
	
	public void setLength(Length length) {
		this.length = length;
	}
	
	public Target getTarget() {
		return target;
	}
	
	public void setTarget(Target target) {
		this.target = target;
	}
	
}
