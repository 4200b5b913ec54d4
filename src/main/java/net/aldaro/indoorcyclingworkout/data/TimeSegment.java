/*
 * Holds the beginning and end times of one timed interval of a training.
 */
package net.aldaro.indoorcyclingworkout.data;

public class TimeSegment {
	public long beginning;
	public long end;
	
	public TimeSegment() {
		
	}
	
	public TimeSegment(long beginning, long end) {
		this.beginning = beginning;
		this.end = end;
	}
}
