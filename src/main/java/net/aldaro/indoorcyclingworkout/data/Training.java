/*
 * Holds one recorded training session: its start and stop dates, laps, and an ordered list of
 * TimeSegment intervals. It derives elapsed time from those intervals, so gaps between them, the
 * pauses, are not counted. getDuration and getRelativeTime read timeSegments in list order and
 * treat an end of 0 as an interval still running. getFitFilename builds an export file name from
 * the training name and, depending on an app setting, the start time.
 */
package net.aldaro.indoorcyclingworkout.data;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import net.aldaro.indoorcyclingworkout.ICW;

public class Training {
	private String id;
	private String profileId;
	private Date dateStart;
	private Date dateStop;
	private String name;
	private String originalWorkoutId;
	private String description;
	private Lap sessionLap;
	private ArrayList<Lap> laps;
	private ArrayList<TimeSegment> timeSegments;
	private static DateFormat dateFormat;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getProfileId() {
		return profileId;
	}
	
	public void setProfileId(String profileId) {
		this.profileId = profileId;
	}
	
	public String getOriginalWorkoutId() {
		return originalWorkoutId;
	}
	
	public void setOriginalWorkoutId(String originalWorkoutId) {
		this.originalWorkoutId = originalWorkoutId;
	}
	
	public Date getDateStart() {
		return dateStart;
	}
	
	public void setDateStart(Date dateStart) {
		this.dateStart = dateStart;
	}
	
	public Date getDateStop() {
		return dateStop;
	}
	
	public void setDateStop(Date dateStop) {
		this.dateStop = dateStop;
	}
	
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
	
	public Lap getSessionLap() {
		return sessionLap;
	}
	
	public void setSessionLap(Lap sessionLap) {
		this.sessionLap = sessionLap;
	}
	
	public ArrayList<Lap> getLaps() {
		return laps;
	}
	
	public void setLaps(ArrayList<Lap> laps) {
		this.laps = laps;
	}
	
	public ArrayList<TimeSegment> getTimeSegments() {
		return timeSegments;
	}
	
	public void setTimeSegments(ArrayList<TimeSegment> timeSegments) {
		this.timeSegments = timeSegments;
	}
	
	/**
	 * Returns the paused-aware elapsed time up to dateStop in milliseconds, cast to int.
	 */
	@JsonIgnore public int getDuration() {
		return (int) getRelativeTime(dateStop.getTime());
	}
	
	// return the relative time between the start (=0) and absoluteTime taking into account pauses
	@JsonIgnore public long getRelativeTime(long absoluteTime) {
		long relativeTime = 0;
		// Walks the intervals in order, adding up each closed one until it reaches the first that
		// is open or ends at or after absoluteTime. With [1000,5000] and [8000, open], 9000 gives
		// 4000 + (9000 - 8000) = 5000, and 6000 gives 4000 + 0 = 4000. An empty list gives 0.
		for(TimeSegment ts:timeSegments) {
			if (ts.end == 0 || absoluteTime <= ts.end) {
				// a moment inside the pause before this interval counts as its beginning
				return Math.max(absoluteTime - ts.beginning, 0) + relativeTime;
			} else {
				relativeTime += ts.end - ts.beginning;
			}
		}
		// Reached only when absoluteTime is later than every interval's end, so the total of all
		// intervals is returned.
		return relativeTime;
	}
	
	@JsonIgnore public String getFitFilename(Context context) {
		boolean timestampInFit = ICW.from(context).isTimestampInFitFile();
		// Each '/' is replaced by '_', since it would act as a path separator in a file name.
		String suffix = getName().replace('/', '_') + ".fit";
		if (timestampInFit) {
			// The formatter is created once and kept in a static field; it uses the default time
			// zone and locale.
			if (dateFormat == null) dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			return dateFormat.format(dateStart) + " - " + suffix;
		} else {
			return suffix;
		}
	} 
}
