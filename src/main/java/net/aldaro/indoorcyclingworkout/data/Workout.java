/*
 * Holds a workout's id, name, description and ordered list of segments, together with the
 * directory it was read from, and derives timing from the segments. Each timing method walks the
 * segment list in order and sums each segment's duration, which is read by casting its length to
 * Segment.LengthDuration, so a segment with any other length type throws ClassCastException.
 * Durations are in milliseconds, since FileProvider divides them by 60000 to get minutes. The
 * Jackson ignore annotations keep the directory and the derived values out of serialized JSON.
 */
package net.aldaro.indoorcyclingworkout.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;

public class Workout implements WorkoutEntry {
	private String id;
	private String name;
	private String description;
	private ArrayList<Segment> segments;

	// the directory that contains this file
	private File directory;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public ArrayList<Segment> getSegments() {
		return segments;
	}

	public void setSegments(ArrayList<Segment> segments) {
		this.segments = segments;
	}

	@JsonIgnore
	public File getDirectory() {
		return directory;
	}

	@JsonIgnore
	public void setDirectory(File directory) {
		this.directory = directory;
	}

	@JsonIgnore
	public int getTotalDuration() {
		int duration = 0;
		// An empty segment list gives 0, and a null list throws NullPointerException.
		for(Segment s : segments) {
			duration += ((Segment.LengthDuration) s.getLength()).duration;
		}
		return duration;
	}

	@JsonIgnore
	public Segment getSegmentAt(int time) {
		int position = 0;

		for(Segment s : segments) {
			int duration = ((Segment.LengthDuration) s.getLength()).duration;
			if(time >= position && time < position + duration) {
				return s;
			}
			position += duration;
		}
		return null;
	}

	@JsonIgnore
	public int getSegmentStart(Segment s) {
		int time = 0;
		for(Segment s2 : segments) {
			// Segments are matched by identity, not equals, and a segment that is not in the list
			// gives the total duration.
			if(s2 == s) break;
			time += ((Segment.LengthDuration) s2.getLength()).duration;
		}
		return time;
	}

	@JsonIgnore
	public int getSegmentEnd(Segment s) {
		int time = 0;
		for(Segment s2 : segments) {
			// The duration is added before the check, so the result includes the matched segment's
			// own length.
			time += ((Segment.LengthDuration) s2.getLength()).duration;
			if(s2 == s) break;
		}
		return time;
	}

	@JsonIgnore
	public boolean isRideSimulation() {
		return description != null && description.contains("debug");
	}
	
	@Override
	@JsonIgnore
	public String toString() {
		return name;
	}
}
