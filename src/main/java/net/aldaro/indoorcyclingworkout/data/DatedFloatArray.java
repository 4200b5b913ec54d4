/*
 * Append-only series of int dates paired with float values in parallel arrays, with the smallest
 * and largest value tracked as items are added.
 */
package net.aldaro.indoorcyclingworkout.data;

public class DatedFloatArray {
	private int[] dates;
	private float[] values;
	private int growStep;
	private int length;

	/**
	 * Start at the opposite extremes so the first value replaces both; an empty array reports max
	 * -Float.MAX_VALUE and min +Float.MAX_VALUE.
	 */
	private float valueMax = -Float.MAX_VALUE;
	private float valueMin = +Float.MAX_VALUE;
	
	public DatedFloatArray(int initialSize) {
		dates = new int[initialSize];
		values = new float[initialSize];
		
		// A random whole number from 1000 to 1999, used as the growth step.
		growStep = (int) (1000 + 1000 * Math.random());
	}
	
	public void add(int date, float value) {
		// When full, both arrays grow together by growStep, e.g. 10 slots become 10 + growStep,
		// and the first length entries are copied over.
		if(length == dates.length) {
			int newLength = length+growStep;
			
			int[] newDates = new int[newLength];
			System.arraycopy(dates, 0, newDates, 0, length);
			dates = newDates;
			
			float[] newValues = new float[newLength];
			System.arraycopy(values, 0, newValues, 0, length);
			values = newValues;
		}
		dates[length] = date;
		values[length] = value;

		if(value < valueMin) valueMin = value;
		if(value > valueMax) valueMax = value;
		
		length++;
	}
	
	public int getLength() {
		return length;
	}
	
	public int getDateAt(int position) {
		return dates[position];
	}
	
	public float getValueAt(int position) {
		return values[position];
	}
	
	public float getValueMax() {
		return valueMax;
	}
	
	public float getValueMin() {
		return valueMin;
	}
}
