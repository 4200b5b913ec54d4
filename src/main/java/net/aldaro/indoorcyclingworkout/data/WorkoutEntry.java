/*
 * Common view of a workout entry: only its id and display name.
 */
package net.aldaro.indoorcyclingworkout.data;

public interface WorkoutEntry {
    String getId();
    String getName();
}
